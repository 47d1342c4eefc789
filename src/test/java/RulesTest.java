/*
 * Checks the game's rules by setting fields directly inside paused(): landing on and bumping under
 * segments, stomp and touch against an enemy, combo scoring, and the order of row types in stage
 * files and in endless mode. It also covers error paths: a stage file holding another number,
 * ranking replies that are refused or never come, no server on the first start, packs arriving in
 * small pieces, and the packs chosen per model name. Tests that change web/ work on a copy served
 * by Handset.serve().
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

// the rules and error paths that the jobs rest on
class RulesTest {
    /**
     * Row codes counted as solid; the row before decides which of the two sets below the next code
     * must belong to.
     */
    private static final Set<Integer> SOLID = Set.of(2, 4, 6, 8, 12, 14, 22, 23, 26, 28, 30, 31, 42, 43, 46, 48, 50, 52, 54,
            55, 58, 61, 63, 65, 68, 71, 73, 76);
    private static final Set<Integer> AFTER_SOLID = Set.of(1, 3, 11, 21, 23, 41, 43, 25, 29, 47, 51, 53, 45, 55, 61, 63, 27,
            31, 13, 49, 65, 71, 5, 73, 57, 7, 67, 75, 4);
    private static final Set<Integer> AFTER_OPEN = Set.of(2, 4, 12, 22, 24, 42, 44, 26, 30, 48, 52, 54, 46, 56, 62, 64, 28,
            32, 14, 50, 66, 72, 6, 74, 58, 8, 68, 76, 3);

    /**
     * Linear interpolation of the segment's y at x from its endpoints {x0, y0, x1, y1}, with
     * integer division: for {100, 200, 200, 100} and x 150, 50 * -100 / 100 + 200 gives 150. The
     * segment's two x values must differ.
     */
    private static int surface(GameCanvas game, int seg, int x) {
        int[] s = game.segments[seg];
        return (x - s[0]) * (s[3] - s[1]) / (s[2] - s[0]) + s[1];
    }

    @Test
    void theHeroLandsOnASegmentAndIsStoppedUnderIt() throws Exception {
        try (Handset phone = new Handset()) {
            GameCanvas game = phone.startAndPlay(0);
            Player hero = game.hero;
            int floor = phone.paused(() -> {
                // A large spawn timer keeps new enemies out of the test.
                game.spawnTimer = 100000;
                int seg = game.rowStarts[1];
                hero.posX = hero.prevPosX = 126;
                // 30 px above where a 48-high hero would stand, with the surface read at x 150.
                hero.posY = hero.prevPosY = surface(game, seg, 150) - 48 - 30;
                return seg;
            });
            Thread.sleep(700);
            phone.paused(() -> {
                // The feet rest exactly on the surface and the jump flag is cleared.
                assertEquals(surface(game, floor, 150) - 48, hero.posY);
                assertTrue(!hero.jumping);
                return null;
            });

            int ceiling = phone.paused(() -> {
                int seg = game.rowStarts[2];
                // 16 px below the segment above, moving up fast in a jump, so the segment must
                // stop it.
                hero.posY = hero.prevPosY = surface(game, seg, 150) + 12 + 4;
                hero.velY = -48;
                hero.jumping = true;
                hero.jumpFrame = 4;
                return seg;
            });
            Thread.sleep(700);
            phone.paused(() -> {
                assertTrue(hero.posY > surface(game, ceiling, hero.getCenterX()), "still under the segment");
                return null;
            });
        }
    }

    @Test
    void stompingAnEnemyScoresAndTouchingItHurts() throws Exception {
        try (Handset phone = new Handset()) {
            GameCanvas game = phone.startAndPlay(0);
            Player hero = game.hero;
            Enemy cat = game.enemies[6];
            phone.paused(() -> {
                game.spawnTimer = 100000;
                game.vibrationEnabled = true;
                int score = game.score;
                cat.spawn((byte) 1, true, 100, -300, (byte) 0);
                hero.posX = hero.prevPosX = 96;
                // The previous bottom is above the cat and the current one below its top, so the
                // hero comes down onto it: a stomp.
                hero.prevPosY = -300 - 48 - 10;
                hero.posY = -300 - 20;
                cat.checkCollision(hero);
                assertEquals(-2, cat.state);
                // The first stomp of a combo scores 2 units, matching the first step of the combo
                // test below.
                assertEquals(score + 2 * Enemy.pointTable[0], game.score);
                assertEquals(1, game.comboCount);
                assertEquals(3, hero.lives);

                cat.spawn((byte) 1, true, 100, -300, (byte) 0);
                hero.posY = hero.prevPosY = -300;
                // Equal segment numbers mean a segment lies between them, which blocks the touch.
                hero.bumpedSegment = cat.groundSegment = 5;
                cat.checkCollision(hero);
                assertEquals(3, hero.lives, "no touch through the segment between them");
                hero.bumpedSegment = -1;
                // With invincibility cleared the touch counts: one life lost, hero state 3, the
                // cat knocked out, and a shake, since vibration was turned on above.
                hero.invincibleTimer = 0;
                cat.checkCollision(hero);
                assertEquals(2, hero.lives);
                assertEquals(3, hero.state);
                assertEquals(-1, cat.state);
                assertTrue(game.shaking);
                return null;
            });
        }
    }

    @Test
    void comboPointsGrowWithTheComboAndTheComboItemKeepsItLonger() throws Exception {
        try (Handset phone = new Handset()) {
            GameCanvas game = phone.startAndPlay(0);
            phone.paused(() -> {
                game.score = 0;
                game.comboCount = 0;
                game.comboTimer = 0;
                // Running totals; the steps are 2, 5, 8, 15, 21, 27, 33, 40, 40, so the tenth
                // stomp adds no more than the ninth.
                int[] totals = {0, 2, 7, 15, 30, 51, 78, 111, 151, 191};
                for (int i = 0; i < totals.length; i++) {
                    game.onStomp(false);
                    assertEquals(totals[i], game.score);
                }
                assertEquals(120, game.comboTimer);
                assertEquals(10, game.maxCombo);
                // The combo item stretches the timer from 120 to 180.
                game.onStomp(true);
                assertEquals(180, game.comboTimer);
                return null;
            });
        }
    }

    @Test
    void rowsChainAsTheSolidnessOfTheRowBelowAllows() throws Exception {
        List<int[]> chains = new ArrayList<>();
        for (int stage = 1; stage <= 10; stage++) {
            // Newlines are dropped before splitting on commas. data[0] is the stage number and the
            // row codes start at data[4], 8 * data[1] + 5 of them: data[1] = 3 gives 29.
            String text = Files.readString(Path.of("web/stage", stage + ".txt")).replace("\n", "");
            int[] data = Stream.of(text.split(",")).mapToInt(Integer::parseInt).toArray();
            assertEquals(stage, data[0]);
            int rows = 8 * data[1] + 5;
            int[] codes = new int[rows];
            System.arraycopy(data, 4, codes, 0, rows);
            chains.add(codes);
        }
        try (Handset phone = new Handset()) {
            GameCanvas game = phone.startAndPlay(1);
            for (int screen = 2; screen <= 5; screen++) {
                final int scrolled = screen;
                // Before each scroll the 13 current row codes are saved, then the hero is dropped
                // onto row 10 to set off the next one; screens 2 to 5 add four chains.
                chains.add(phone.paused(() -> {
                    game.spawnTimer = 100000;
                    game.hero.posY = game.hero.prevPosY = game.rowY[10] - 48 - 30;
                    game.hero.velY = 0;
                    int[] codes = new int[13];
                    for (int i = 0; i < 13; i++) {
                        codes[i] = game.rowTypes[i];
                    }
                    return codes;
                }));
                phone.await(() -> game.scrollCount == scrolled, "a scroll");
            }
        }
        for (int[] codes : chains) {
            for (int i = 1; i < codes.length; i++) {
                // Each code must come from the set chosen by the solidness of the code before it.
                Set<Integer> allowed = SOLID.contains(codes[i - 1]) ? AFTER_SOLID : AFTER_OPEN;
                assertTrue(allowed.contains(codes[i]), codes[i - 1] + " then " + codes[i]);
            }
        }
    }

    @Test
    void aStageFileOfAnotherNumberIsSaidAndStillPlayed() throws Exception {
        Path web = Handset.copyOfWeb();
        Path second = web.resolve("stage/2.txt");
        // The first character, the stage number, becomes 3; this takes a one-digit number in the
        // file.
        Files.writeString(second, "3" + Files.readString(second).substring(1));
        try (Handset phone = new Handset()) {
            phone.serve(web.toFile());
            phone.startAtTitle();
            GameCanvas game = phone.game();
            // One unlocked stage lets the cursor reach the second stage.
            phone.paused(() -> game.unlockedStages = 1);
            phone.chooseFromMainMenu(0);
            phone.await(() -> game.scene == 3, "the stage select");
            phone.press(Handset.DOWN);
            assertEquals(2, game.menuIndex);
            phone.press(Handset.SELECT);
            phone.press(Handset.SELECT);
            phone.await(() -> game.scene == 5 && !game.transitioning, "the stage's start");
            // The game prints message 53 followed by the number it found, then still plays the
            // stage it chose.
            assertTrue(phone.output().contains(GameCanvas.messages[53] + 3));
            assertEquals(2, game.stageIndex);
        }
    }

    @Test
    void refusalsAndSilenceOfTheRankingPageKeepTheStoredRanking() throws Exception {
        try (Handset phone = new Handset()) {
            phone.startAtTitle();
            GameCanvas game = phone.game();
            phone.paused(() -> game.bestScores[0] = 500);
            phone.sendScoresFromMainMenu();
            assertEquals(1, game.rankPositions[0]);

            String page = GameCanvas.messages[88];
            // The page cut after its '?', the page with '#' added, and the page unchanged twice,
            // paired with the refusal message each should print; the last run has the server
            // stopped.
            String[] pages = {page.substring(0, page.indexOf('?') + 1), page + "#", page, page};
            int[] refusals = {93, 91, 92, 90};
            for (int i = 0; i < pages.length; i++) {
                String asked = pages[i];
                phone.paused(() -> {
                    GameCanvas.messages[88] = asked;
                    // A best this high would change the ranking if a reply were accepted, so an
                    // unchanged rank, score and offset 76 show the stored ranking was kept.
                    game.bestScores[0] = 10000000;
                    return null;
                });
                if (refusals[i] == 90) {
                    phone.stopServer();
                }
                phone.press(Handset.SOFT1);
                phone.await(() -> game.subState == 1, "the menu");
                // From the SOFT1 menu, two SELECTs send the scores again.
                phone.press(Handset.SELECT);
                phone.press(Handset.SELECT);
                String said = GameCanvas.messages[refusals[i]];
                phone.await(() -> phone.output().contains(said), said);
                assertEquals(1, game.rankPositions[0]);
                assertEquals(500, game.rankScores[0][0]);
                assertEquals(1, phone.scratchpadInt(76));
                phone.press(Handset.SOFT1);
                phone.await(() -> !game.inSubMenu, "the menu closed");
            }
        }
    }

    @Test
    void anUnreachableServerOnTheFirstStartEndsTheApplication() throws Exception {
        try (Handset phone = new Handset()) {
            // With no scratchpad and no server, the install cannot run, so the app must end and
            // print its failure text.
            phone.stopServer();
            phone.start();
            assertTrue(phone.ended());
            assertTrue(phone.output().contains("ネット上からのデータ取得に失敗"));
        }
    }

    @Test
    void packsThatArriveInPiecesAndATextOfWholeBlocksInstallWhole() throws Exception {
        Path web = Handset.copyOfWeb();
        Path texts = web.resolve("stage/mn.txt");
        byte[] text = Files.readAllBytes(texts);
        // The text is padded with newlines to 5120 bytes; copyOf cuts it if the file is longer.
        byte[] wholeBlocks = Arrays.copyOf(text, 5120);
        Arrays.fill(wholeBlocks, text.length, wholeBlocks.length, (byte) '\n');
        Files.write(texts, wholeBlocks);
        try (Handset phone = new Handset()) {
            phone.serve(web.toFile());
            // Set before the start, so all packs come through the relay in small pieces.
            phone.slowNetwork();
            phone.startAtTitle();
            assertEquals(95, GameCanvas.messages.length);
            assertEquals(1003, phone.scratchpadInt(28));
        }
    }

    @Test
    void theModelNameChoosesThePacksAskedForAndEachInstalls() throws Exception {
        String[][] cases = {{"D505i", "[res3.zip]0.jb", "d505/se.zip"}, {"N505i", "[Nres3.zip]0.jb", "n505/se.zip"},
            {"SO505i", "[Nres3.zip]0.jb", "so505/se.zip"}};
        try {
            for (String[] model : cases) {
                // Set before each Handset, because the model is read when the app starts.
                System.setProperty("microedition.platform", model[0]);
                try (Handset phone = new Handset()) {
                    phone.startAtTitle();
                    // The server's request lines reach System.out and so the output: the sound zip
                    // must be served with 200, and the pack must be asked for.
                    assertTrue(phone.output().contains("GET /" + model[2] + " 200"), model[2]);
                    assertTrue(phone.output().contains("GET /" + model[1]), model[1]);
                    assertEquals(1003, phone.scratchpadInt(28));
                }
            }
        } finally {
            // Resets the property to the first case's model so later tests do not run as the last
            // one.
            System.setProperty("microedition.platform", "D505i");
        }
    }
}
