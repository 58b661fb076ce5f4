/*
 * Reads the command-line arguments with Apache Commons CLI and starts either a game client or a
 * game server. In client mode it picks an AI by name and hands it to a LufClient. In server mode
 * it chooses a board source, either a map file or a random board of a parsed size, and then
 * configures and starts a GameServer. The shared options field must be filled before parsing,
 * because printHelpAndQuit reads it. printHelpAndQuit handles every argument error by printing
 * usage and ending the process.
 */
package core;

import client.LufClient;
import client.ai.AI;
import client.ai.AIBuilder;
import client.ai.RandomAI;
import client.ai.evaluators.BadPositionsEvaluator;
import client.ai.evaluators.ComponentEvaluator;
import client.ai.evaluators.ManeuverabilityEvaluator;
import client.ai.evaluators.ObjectiveCountEvaluator;
import client.ai.evaluators.ObjectiveReachabilityEvaluator;
import client.ai.evaluators.PlayerComponentSizeEvaluator;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import setup.BoardBuilder;
import setup.FileBoardBuilder;
import setup.RandomBoardBuilder;

/**
 * Sets up the client/ server environment according to the command line
 * arguments.
 */
public class Main {
    /**
     * Filled by initializeOptions; the parser and the usage text of printHelpAndQuit both read it.
     */
    private static Options options;

    /**
     * Logs the given object.
     * @param msg The object to log
     */
    private static void log(Object msg) {
        // Writes through the "Main" logger at INFO, so a file handler added to the root logger
        // also receives these messages.
        Logger logger = Logger.getLogger("Main");
        logger.log(Level.INFO, "Main: {0}", msg.toString());
    }

    /**
     * Initializes the list of valid command line options.
     */
    private static void initializeOptions() {
        // Each Option takes a short name, a long name, whether it needs a value, and a help text;
        // option lookups below use the long names.
        options = new Options();
        options.addOption(new Option("p", "knockPort", true, "Port for KnockServer to listen on"));
        options.addOption(new Option("n", "players", true, "Number of Players to wait for"));
        options.addOption(new Option("t", "timeout", true, "Timeout for each turn in msecs (server only)"));
        options.addOption(new Option("s", "boardSize", true,
                "Size of the board in format width*height, eg. 10*10 (server only)"));
        options.addOption(new Option("m", "map", true, "Load supplied labyrinth map file"));
        options.addOption(new Option("d", "delay", true, "Delay between each turn (server only)"));
        options.addOption(new Option("k", "noKick", false, "Do not kick players for timeouts (server only)"));
        options.addOption(new Option("l", "logFile", true, "File to write logs to (server only)"));
        options.addOption(new Option("g", "gameLogFile", true, "File to write game logs to (server only)"));
        options.addOption(new Option("c", "client", false, "Start in client mode, not server"));
        options.addOption(new Option("a", "name", true, "Client Player Name (client only)"));
        options.addOption(new Option("P", "profile", false, "Start server in profile mode"));
        // This option has only the name "seed" and no separate long name, so it is looked up as
        // "seed".
        options.addOption(new Option("seed", true, "Only in profile mode: set seed for PRNG"));
        options.addOption(new Option("ai", "ai", true, "Provide the AI to be used. Default is 'Random'."));
        // Shorthand form that registers "rounds" with a required value and no separate long name.
        options.addOption("rounds", true, "The number of rounds that are played.");
    }

    /**
     * Builds the evaluator set on every call, even for the random AI. The name is matched without
     * regard to case, so "PVS" and "pvs" both give principal variation search. An unknown name
     * prints a message and ends the process, so the null return is never reached by a caller.
     */
    private static AI getAIByName(String option) {
        AIBuilder builder = new AIBuilder(150)
                .addEvaluator(1000f, new ObjectiveCountEvaluator())
                .addEvaluator(25f, new ObjectiveReachabilityEvaluator())
                .addEvaluator(50f, new ComponentEvaluator())
                .addEvaluator(100f, new PlayerComponentSizeEvaluator())
                .addEvaluator(5f, new BadPositionsEvaluator())
                .addEvaluator(5f, new ManeuverabilityEvaluator());


        if ("random".equalsIgnoreCase(option)) {
            return new RandomAI();
        } else if ("lufti".equalsIgnoreCase(option)) {
            return builder.buildAlphaBeta();
        } else if ("pvs".equalsIgnoreCase(option)) {
            return builder.buildPrincipalVariationSearch();
        } else {
            System.out.println("The ai '" + option + "' does not exist");
            printHelpAndQuit();
            return null;
        }
    }

    /**
     * Starts a client or server accoring to supplied command line arguments.
     * @param args
     * @throws IOException
     * @throws InterruptedException
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        // Must come before parse, which validates the arguments against options.
        initializeOptions();

        CommandLineParser clp = new GnuParser();
        try {
            CommandLine line = clp.parse(options, args);

            // Log to file if logFile was specified
            String logFile = parseStringOption(true, "logFile", line, null);

            if (logFile != null) {
                FileHandler handler = new FileHandler(logFile);
                handler.setFormatter(new SimpleFormatter());
                Logger.getLogger("").addHandler(handler);
            }

            // Start client
            if (line.hasOption("client")) {
                log("Starting in Client Mode.");
                // Required in client mode; if it is missing, parseIntOption ends the process, so
                // -1 is never used here.
                int knockPort = parseIntOption(false, "knockPort", line, -1);
                String name = null;
                name = parseStringOption(false, "name", line, null);

                // Defaults to "random" when no ai option is given.
                AI ai = getAIByName(parseStringOption(true, "ai", line, "random"));

                if (ai != null) {
                    new LufClient(name, knockPort, ai).start();
                } else {
                    new LufClient(name, knockPort).start();
                }
            } else {
                // Start Server
                log("Starting in Server Mode.");
                // These are start values: timeout and delay are replaced just below, so the
                // timeout default that applies is 1000000, not 1000.
                int boardHeight = 10, boardWidth = 10, timeout = 1000, delay = -1;
                boolean noKick = false;
                String gameLogFile = null;

                int knockPort = parseIntOption(false, "knockPort", line, -1);
                timeout = parseIntOption(true, "timeout", line, 1000000);
                delay = parseIntOption(true, "delay", line, -1);
                // A flag option with no value; its presence alone turns noKick on.
                noKick = line.hasOption("noKick");
                gameLogFile = parseStringOption(true, "gameLogFile", line, null);

                BoardBuilder builder = null;
                int numPlayers;

                // Load map file or build random board
                if (line.hasOption("map")) {
                    // The player count comes from building the map board once and counting its
                    // player order; the players option is not read on this path.
                    String file = parseStringOption(false, "map", line, null);
                    builder = new FileBoardBuilder(file);
                    numPlayers = builder.build().getPlayerOrder().length;
                } else {
                    // Required whenever no map is given.
                    numPlayers = parseIntOption(false, "players", line, -1);

                    if (line.hasOption("boardSize")) {
                        String boardSize = line.getOptionValue("boardSize");
                        // The value is split at the first "*". "25*35" gives p=2, width 25 and
                        // height 35. "25x35" gives p=-1 and ends the process, and "a*3" fails
                        // parseInt and also ends it.
                        int p = boardSize.indexOf("*");

                        if (p != -1) {
                            String swidth = boardSize.substring(0, p);
                            String sheight = boardSize.substring(p + 1);
                            try {
                                boardWidth = Integer.parseInt(swidth);
                                boardHeight = Integer.parseInt(sheight);
                            } catch (NumberFormatException exp) {
                                System.out.println("Incorrect parameter string for boardSize: Must be in format width*height");
                                printHelpAndQuit();
                            }
                        } else {
                            log("Incorrect parameter string for boardSize: Must be in format width*height");
                            printHelpAndQuit();
                        }
                    }

                    // Without a boardSize option this builds a 10 by 10 random board.
                    builder = new RandomBoardBuilder()
                            .setWidth(boardWidth)
                            .setHeight(boardHeight);
                }


                GameServer server = new GameServer();
                // Called on every server start, whatever the options.
                server.noShuffle();
                if (gameLogFile != null)
                    server.setLogfile(gameLogFile);

                // If in profile mode, set the seed
                if (line.hasOption("profile")) {
                    // The seed defaults to 42 and is applied only to a random board; a map board
                    // ignores it.
                    int seed = parseIntOption(true, "seed", line, 42);
                    if (builder instanceof RandomBoardBuilder)
                        ((RandomBoardBuilder) builder).setSeed(seed);
                }

                // Rounds defaults to 0. The chain that follows passes the board builder, port,
                // player count, timeout, delay and kick flag, and then starts the server.
                server.setNumRounds(parseIntOption(true, "rounds", line, 0));

                // Build server and start game
                server.setBoardFactory(builder)
                        .setPort(knockPort)
                        .setNumPlayers(numPlayers)
                        .setTimeout(timeout)
                        .setDelay(delay)
                        .setNoKick(noKick).start();
            }
        } catch (ParseException exp) {
            // Exception handling for command line parser
            log("Parsing arguments failed: " + exp.getMessage());
            // A ParseException comes from an unknown option or an option that lacks its required
            // value.
            printHelpAndQuit();
        } catch (NumberFormatException ex) {
            // Exception handling for failed parsings of integer command line values
            log("Parsing arguments failed (not a number): " + ex.getMessage());
            printHelpAndQuit();
        }
    }

    /**
     * Returns defaultValue when the option is absent and optional. A missing required option, or a
     * value that is not an integer, ends the process. For example, "-t 5000" gives 5000 and "-t
     * abc" exits.
     */
    private static int parseIntOption(boolean isOptional, String name,
                                      CommandLine line, int defaultValue) {
        int result = defaultValue;

        if (line.hasOption(name)) {
            try {
                result = Integer.parseInt(line.getOptionValue(name));
            } catch (NumberFormatException exp) {
                log("Parameter " + name + " was not a number!");
                printHelpAndQuit();
            }
        } else if (!isOptional) {
            log("Required parameter " + name + " was missing.");
            printHelpAndQuit();
        }

        return result;
    }

    /**
     * Same contract as parseIntOption, but the value is returned as given, without any check of
     * its format.
     */
    private static String parseStringOption(boolean isOptional, String name,
                                            CommandLine line, String defaultValue) {
        String result = defaultValue;

        if (line.hasOption(name)) {
            result = line.getOptionValue(name);
        } else if (!isOptional) {
            log("Required parameter " + name + " was missing.");
            printHelpAndQuit();
        }

        return result;
    }

    /**
     * Quits and prints usage information.
     */
    private static void printHelpAndQuit() {
        System.out.println("Game server & test client v1.6. Usage: ");
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp("java -jar labyrinth.jar", options);
        System.out.println("Server example cmd:");
        System.out.println(" --knockPort=1234 -n=2 --boardSize=25*35 --timeout=5000");
        System.out.println("Client example cmd:");
        System.out.println(" --client --knockPort=1234 --name=blub");
        System.out.println("Demo example cmd:");
        System.out.println(" --gameLogFile=file.ext");
        System.out.println("Terminating. Goodbye...");
        System.exit(-1);
    }
}
