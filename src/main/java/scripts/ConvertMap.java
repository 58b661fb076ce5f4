package scripts;

import core.LufBoard;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import setup.FileBoardBuilder;

import tools.BoardWriter;

/**
 * Converts a map file between the UTF-8 (.lab) and ASCII (.labx) formats.
 *
 */
public class ConvertMap {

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
            if (arg.length != 2) {
                log("Exactly one .lab/.labx input and one output file must be provided.");
                printHelpAndQuit();
            }

            boolean fromAscii = false;
            boolean toAscii = false;
            String inputFileName = arg[0];
            String outputFileName = arg[1];
            if (inputFileName.endsWith(".labx")) {
                fromAscii = true;
            } else if (inputFileName.endsWith(".lab")) {
                fromAscii = false;
            } else {
                log("Unrecognized file ending: " + inputFileName);
                printHelpAndQuit();
            }
            if (outputFileName.endsWith(".labx")) {
                toAscii = true;
            } else if (outputFileName.endsWith(".lab")) {
                toAscii = false;
            } else {
                log("Unrecognized file ending: " + outputFileName);
                printHelpAndQuit();
            }

            final LufBoard board = new FileBoardBuilder(inputFileName).build();
            final BoardWriter writer = new BoardWriter(outputFileName);
            if (toAscii) {
                writer.writeAscii();
            } else {
                writer.writeUTF8();
            }
            writer.write(board);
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
        System.out.println("Map conversion script.");
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp("<convert> <inpufile.lab|.labx> <outputfile.lab|.labx>", options);
        System.out.println("UTF-8 input maps must have the .lab ending, ASCII the .labx one.");
        System.exit(-1);
    }
}
