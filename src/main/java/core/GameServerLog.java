package core;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.Message;
import network.MessageFactory;

import tools.NullStream;

/**
 * A class representing log for the game server which can be written to log files
 * or used to replay states.
 */
public class GameServerLog {

    /**
     * Set for logs read from a file, which may not be written to.
     */
    private boolean readOnly = false;
    /**
     * Used until setLogFile opens a file; messages are kept in messageLog either way.
     */
    private ObjectOutputStream log = NullStream.out(ObjectOutputStream.class);
    private final ArrayList<Message> messageLog = new ArrayList<>();

    /**
     * Can be used to set a path for any logging operations.
     *
     * @param path
     *            The path to the log file
     */
    public void setLogFile(String path) {
        if (readOnly) {
            throw new RuntimeException("GameServerLog was initialized as read, not write.");
        }

        try {
            File file = new File(path);

            if (!file.exists()) {
                file.createNewFile();
            }

            // Checked again because createNewFile can fail without throwing.
            if (!file.exists()) {
                Logger.getLogger(GameServerLog.class.getName()).log(
                        Level.SEVERE, "Could not create log file at "
                                + path);
            } else {
                // FileOutputStream truncates an existing file, so earlier contents are replaced.
                log = new ObjectOutputStream(new FileOutputStream(file));
            }
        } catch (IOException ex) {
            Logger.getLogger(GameServerLog.class.getName()).log(Level.SEVERE,
                    null, ex);
        }

        // Write the log we've been given up to now to file.
        try {
            // Messages logged before the file was set are written now, so the file holds the whole
            // history.
            for (Message message : messageLog) {
                log.writeObject(message);
            }
        } catch (IOException ex) {
            Logger.getLogger(GameServerLog.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }

    /**
     * Method for logging a message.
     *
     * @param message
     *            The message to write.
     */
    public void logMessage(Message message) {
        if (readOnly) {
            throw new RuntimeException("GameServerLog was initialized as read, not write.");
        }

        // Stores a copy, so later changes to the caller's object, such as the per-player fields
        // set in startGame, do not alter the logged message.
        message = MessageFactory.copy(message);

        // Shared with replay, so a replay never runs while a message is being added.
        synchronized (messageLog) {
            messageLog.add(message);

            try {
                log.writeObject(message);
            } catch (IOException ex) {
                Logger.getLogger(GameServerLog.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Replay the message log to a spectator.
     *
     * @param spectator
     *            The spectator which to replay to.
     */
    public void replay(GameServer.Spectator spectator) {
        synchronized (messageLog) {
            DataOutputStream stream = null;

            try {
                // Flushed after each message; a failed write ends the replay for this spectator
                // and is only logged.
                stream = spectator.getStream();
                for (Message message : messageLog) {
                    message.write(stream);
                    stream.flush();
                }
            } catch (IOException ex) {
                Logger.getLogger(GameServerLog.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * A handy log reader static factory method.
     *
     * @param path
     *            The path to the log file.
     *
     * @return A read only, reduced version of the GameServerLog class contained
     *         all of the messages in the log file.
     */
    public static GameServerLog fromFile(String path) {
        // This will be a read only game server log
        GameServerLog res = new GameServerLog();
        // Writing to a log read from a file throws.
        res.readOnly = true;

        try {
            ObjectInputStream log = null;

            File file = new File(path);

            if (!file.exists()) {
                Logger.getLogger(GameServerLog.class.getName()).log(
                        Level.SEVERE, "Could not read log file from "
                                + path);
                // A missing file gives null, whereas a read error part-way returns the messages
                // read so far.
                return null;
            } else {
                log = new ObjectInputStream(new FileInputStream(file));
            }

            Object obj = null;
            // Reading normally stops with EOFException, caught below as the end of the file.
            while ((obj = log.readObject()) != null) {
                res.messageLog.add((Message) obj);
            }
        } catch (EOFException ex) {
            // End of the log file reached.
        } catch (Exception ex) {
            Logger.getLogger(GameServerLog.class.getName()).log(Level.SEVERE,
                    null, ex);
        }

        return res;
    }
}
