/*
 * Exercises the map scripts and file-based boards: CreateMap and ConvertMap run both in this JVM
 * and in a child JVM to check their files and usage output, RandomBoardBuilder is checked for a
 * placement rule on fixed tiles, and FileBoardBuilder must refuse broken map text. Files live in a
 * TemporaryFolder that JUnit creates fresh for each test and deletes afterwards.
 */
package scripts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.LufBoard;
import core.Watcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import setup.FileBoardBuilder;
import setup.RandomBoardBuilder;

public class MapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a path inside the temporary folder without creating the file.
     */
    private String file(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    @Test
    public void createAndConvertMaps() throws Exception {
        // The size argument is written width*height: 9*7 gives width 9 and height 7.
        CreateMap.main(new String[] {"-players", "2", "-type", "random", "-size", "9*7", "-seed", "3", file("r.lab")});
        LufBoard random = new FileBoardBuilder(file("r.lab")).build();
        assertEquals(9, random.getWidth());
        assertEquals(7, random.getHeight());
        assertEquals(2, random.getPlayerOrder().length);

        CreateMap.main(new String[] {"-players", "4", "-type", "original", "-seed", "3", file("o.labx")});
        LufBoard original = new FileBoardBuilder(file("o.labx")).build();
        assertEquals(7, original.getWidth());
        // An original board with 4 players comes out 7 wide, and player 3 holds 7 objectives.
        assertEquals(7, original.getPlayerObjectives(3).size());
        byte[] ascii = Files.readAllBytes(new File(file("o.labx")).toPath());
        // Decoding the same bytes as US-ASCII and as UTF-8 gives equal strings only when no byte
        // lies outside the ASCII range, so the .labx file must be pure ASCII.
        assertEquals(new String(ascii, StandardCharsets.US_ASCII), new String(ascii, StandardCharsets.UTF_8));

        // Converting .lab to .labx and back must give an equal board and a .lab file identical
        // byte for byte.
        ConvertMap.main(new String[] {file("r.lab"), file("r.labx")});
        ConvertMap.main(new String[] {file("r.labx"), file("back.lab")});
        assertEquals(random, new FileBoardBuilder(file("r.labx")).build());
        assertArrayEquals(Files.readAllBytes(new File(file("r.lab")).toPath()),
                Files.readAllBytes(new File(file("back.lab")).toPath()));

        // Run in a child JVM so the printed output can be captured; each argument list, including
        // the one naming a .lab file, is expected to print the usage line.
        for (String output : new String[] {"-players 2 -type original", "-players 2 -type original map.txt", "-players 2 -type random map.lab"}) {
            String printed = Watcher.runJava(("scripts.CreateMap " + output).split(" "));
            assertTrue(printed, printed.contains("usage: <outputfile.lab|.labx>"));
        }
        // A .txt output is expected to be reported as an unrecognized ending, together with the
        // usage text.
        String printed = Watcher.runJava("scripts.ConvertMap", file("r.lab"), file("r.txt"));
        assertTrue(printed, printed.contains("Unrecognized file ending") && printed.contains("usage:"));
    }

    @Test
    public void randomBoardsPlaceNoFixedTilesDiagonallyNextToEachOther() {
        for (int seed = 0; seed < 50; seed++) {
            LufBoard board = new RandomBoardBuilder().setSeed(seed).setWidth(20).setHeight(20).setNumPlayers(2).build();
            // x and y stop at 18 so x + 1 and y + 1 stay on the 20x20 board; every 2x2 block is
            // checked on both diagonals for two fixed tiles.
            for (int x = 0; x < 19; x++) {
                for (int y = 0; y < 19; y++) {
                    assertFalse("seed " + seed + " at " + x + ", " + y,
                            !board.getTile(x, y).isMovable() && !board.getTile(x + 1, y + 1).isMovable()
                            || !board.getTile(x + 1, y).isMovable() && !board.getTile(x, y + 1).isMovable());
                }
            }
        }
    }

    @Test
    public void malformedMapsAreRefused() throws Exception {
        String[] maps = {
            "2\n2\n1\n0, 0,\n1, 1,\n╬\n╬╬\n╬\n",
            "2\n2\n2\n0, 0,\n1, 1,\n0, 1,\n╬\n╬╬\n╬╬\n",
            "2\n2\n1\n0, 0, 1\n1, 1,\n╬\n╬╬\n╬╬\n",
            "2\nx\n1\n0, 0,\n1, 1,\n╬\n╬╬\n╬╬\n",
        };
        // Any RuntimeException counts as a refusal, and newFile gives each map its own file.
        for (String map : maps) {
            File file = folder.newFile();
            Files.write(file.toPath(), map.getBytes(StandardCharsets.UTF_8));
            try {
                new FileBoardBuilder(file.getPath()).build();
                assertTrue("built " + map, false);
            } catch (RuntimeException ex) {
                // expected
            }
        }
        // It differs from the first refused map only in its last line, which here holds two tiles;
        // the check expects (1, 1) fixed and (0, 1) movable.
        String good = "2\n2\n1\n0, 0,\n1, 1,\n╬\n╬╬\n╬┃\n";
        File file = folder.newFile();
        Files.write(file.toPath(), good.getBytes(StandardCharsets.UTF_8));
        LufBoard board = new FileBoardBuilder(file.getPath()).build();
        assertTrue(!board.getTile(1, 1).isMovable() && board.getTile(0, 1).isMovable());
    }
}
