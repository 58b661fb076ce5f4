/*
 * Command-line tool that builds a board from a player count, a type (random or original), an
 * optional seed and, for random boards, a <width>*<height> size, then writes it to the single
 * positional file name. The file ending picks ASCII (.labx) or UTF-8 (.lab) output. Every invalid
 * input goes through printHelpAndQuit, which ends the process with System.exit, so code after each
 * such call runs only when the input was valid.
 */
package scripts;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import setup.BoardBuilder;
import setup.OriginalBoardBuilder;
import setup.RandomBoardBuilder;

import tools.BoardWriter;

/**
 * Creates a new map and writes it to a .lab or .labx file.
 *
 */
public class CreateMap {

    /**
     * Set by initializeOptions; main must call that first, since both parsing and printHelpAndQuit
     * read it.
     */
    private static Options options;

    private static void log(Object msg) {
        Logger logger = Logger.getLogger("ConvertMap");
        logger.log(Level.INFO, "ConvertMap: {0}", msg.toString());
    }

    /**
     * Initializes available command line arguments.
     */
    private static void initializeOptions() {
        options = new Options();
        // Each option takes a value, so a flag given without one fails in parse with a
        // ParseException.
        options.addOption("players", true, "Number of players");
        options.addOption("type", true, "One of the following: random, original");
        options.addOption("seed", true, "The PRNG seed");
        options.addOption("size", true, "The size of a board (random only) in format <width>*<height>");
    }

    /**
     * The main method.
     *
     * @param args
     * @throws IOException
     * @throws InterruptedException
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        initializeOptions();
        CommandLineParser clp = new GnuParser();
        try {
            CommandLine line = clp.parse(options, args);

            // Remaining parameters
            String[] arg = line.getArgs();
            // Exactly one positional argument is accepted; since printHelpAndQuit exits, arg[0]
            // below is read only when it exists.
            if (arg.length != 1) {
                System.out.println("Missing output file name!");
                printHelpAndQuit();
            }

            boolean toAscii = false;
            String outputFileName = arg[0];
            // The ending alone decides the format: map.labx gives ASCII, map.lab gives UTF-8, and
            // map.txt prints help and exits.
            if (outputFileName.endsWith(".labx")) {
                toAscii = true;
            } else if (outputFileName.endsWith(".lab")) {
                toAscii = false;
            } else {
                log("Unrecognized file ending: " + outputFileName);
                printHelpAndQuit();
            }

            // Both options are required, so the -1 and null defaults are never returned; a missing
            // option exits before type.equals could see null.
            int numPlayers = parseIntOption(false, "players", line, -1);
            String type = parseStringOption(false, "type", line, null);
            BoardBuilder builder = null;
            if (type.equals("random")) {
                String boardSize = parseStringOption(false, "size", line, null);
                int boardWidth = -1;
                int boardHeight = -1;
                // Splits at the first '*': "20*15" gives p = 2, width 20 and height 15. A size
                // without '*', such as "20x15", or with a non-numeric side, such as "*15", prints
                // help and exits.
                final int p = boardSize.indexOf("*");
                if (p != -1) {
                    String swidth = boardSize.substring(0, p);
                    String sheight = boardSize.substring(p + 1);
                    try {
                        boardWidth = Integer.parseInt(swidth);
                        boardHeight = Integer.parseInt(sheight);
                    } catch (NumberFormatException exp) {
                        log("Incorrect parameter string for boardSize: Must be in format <width>*<height>");
                        printHelpAndQuit();
                    }
                } else {
                    log("Incorrect parameter string for boardSize: Must be in format <width>*<height>");
                    printHelpAndQuit();
                }
                RandomBoardBuilder randomBuilder = new RandomBoardBuilder();
                // setSeed is called only when -seed is present; the required flag passed to
                // parseIntOption then has no effect because the option exists.
                if (line.hasOption("seed")) {
                    final int seed = parseIntOption(false, "seed", line, 0);
                    randomBuilder.setSeed(seed);
                }
                // The setters are chained, and the chain's result is the configured builder used
                // for output below.
                builder = randomBuilder.setNumPlayers(numPlayers).setWidth(boardWidth).setHeight(boardHeight);
            } else if (type.equals("original")) {
                OriginalBoardBuilder orgBuilder = new OriginalBoardBuilder();
                if (line.hasOption("seed")) {
                    final int seed = parseIntOption(false, "seed", line, 0);
                    orgBuilder.setSeed(seed);
                }
                builder = orgBuilder.setNumPlayers(numPlayers);
            } else {
                log("Unrecognized board type " + type);
                printHelpAndQuit();
            }

            // The output format is chosen on the writer before write is called with the built
            // board; builder is non-null here because an unknown type exits above.
            BoardWriter writer = new BoardWriter(outputFileName);
            if (toAscii) {
                writer.writeAscii();
            } else {
                writer.writeUTF8();
            }
            writer.write(builder.build());
        } catch (ParseException exp) {
            log("Parsing arguments failed: " + exp.getMessage());
            printHelpAndQuit();
        } catch (NumberFormatException ex) {
            log("Parsing arguments failed (not a number): " + ex.getMessage());
            printHelpAndQuit();
        }
    }

    /**
     * Convenience method for parsing an integer option.
     *
     * @param isOptional
     * @param name
     * @param line
     * @param defaultValue
     * @return The parsed value or and error otherwise
     */
    private static int parseIntOption(boolean isOptional, String name, CommandLine line, int defaultValue) {
        // Returns defaultValue only when the option is optional and absent; a present but
        // non-numeric value, e.g. -players three, exits through printHelpAndQuit.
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
        } // else use default value
        return result;
    }

    /**
     * Convenience method for parsing a string option.
     *
     * @param isOptional
     * @param name
     * @param line
     * @param defaultValue
     * @return The option value, or the default value if it is optional and missing
     */
    private static String parseStringOption(boolean isOptional, String name, CommandLine line, String defaultValue) {
        // Unlike parseIntOption, the value is returned as given, without any checks.
        String result = defaultValue;
        if (line.hasOption(name)) {
            result = line.getOptionValue(name);
        } else if (!isOptional) {
            log("Required parameter " + name + " was missing.");
            printHelpAndQuit();
        } // else use default value
        return result;
    }

    /**
     * Prints usage information and quits.
     */
    private static void printHelpAndQuit() {
        // Prints usage built from options and exits with status -1; callers rely on this never
        // returning.
        System.out.println("Map creation script.");
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp("<outputfile.lab|.labx>", options);
        System.out.println("UTF-8 input maps must have the .lab ending, ASCII the .labx one.");
        System.exit(-1);
    }
}
