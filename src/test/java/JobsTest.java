/*
 * Runs each feature end to end through a Handset: start the app over the local server, steer it
 * with key presses, wait for scenes by number, then assert on GameCanvas fields and on ints read
 * straight from the scratchpad. Each test opens its own Handset in try-with-resources, so the
 * scratchpad starts empty, and the app, the server and the output redirect are closed even when an
 * assertion fails. Where a test needs a given position or score, it sets GameCanvas fields inside
 * paused(), while the game thread is blocked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import org.junit.jupiter.api.Test;

// one test for each job of the game, run as the phone runs it
class JobsTest {

    @Test
    void installsOnTheFirstStartAndReadsTheScratchpadLater() throws Exception {
        try (Handset phone = new Handset()) {
            phone.startAtTitle();
            // The first start writes this value at offset 28; the other tests reuse the same check
            // to show that an install finished.
            assertEquals(1003, phone.scratchpadInt(28));
            assertEquals("ステージモード", GameCanvas.messages[0]);
            // The server is stopped before the restart, so the second start must load everything
            // from the scratchpad; the 95 messages prove it did.
            phone.stopServer();
            phone.restart();
            assertEquals(95, GameCanvas.messages.length);
        }
    }

    @Test
    void mainMenuOpensTheStageSelectAndGoesBack() throws Exception {
        try (Handset phone = new Handset()) {
            phone.startAtTitle();
            phone.press(Handset.SELECT);
            phone.await(() -> phone.game().scene == 2, "the main menu");
            // UP from the first entry wraps to the last one, 4.
            phone.press(Handset.UP);
            assertEquals(4, phone.game().menuIndex);
            // DOWN wraps back to entry 0, which opens the stage select.
            phone.press(Handset.DOWN);
            phone.press(Handset.SELECT);
            phone.await(() -> phone.game().scene == 3, "the stage select");
            assertEquals(1, phone.game().menuIndex);
            assertEquals(1, phone.game().stageDifficulty[0]);
            // SOFT2 leaves the stage select for the main menu.
            phone.press(Handset.SOFT2);
            phone.await(() -> phone.game().scene == 2, "the main menu again");
        }
    }

    @Test
    void aStageIsPlayedToItsResultAndTheBestScoreAndTheNextStageAreSaved() throws Exception {
        try (Handset phone = new Handset()) {
            GameCanvas game = phone.startAndPlay(0);
            assertEquals(1, game.finishStep);
            assertEquals(1850, game.stageLength);
            // onto the goal's row, left of the goal; walking right reaches it
            phone.paused(() -> {
                // Current and previous positions are both set, because the stomp test in RulesTest
                // shows that collisions also look at the previous position. The hero is put 20 px
                // above where a 48-high hero stands on row 14.
                game.hero.posX = game.hero.prevPosX = 140;
                game.hero.posY = game.hero.prevPosY = game.rowY[14] - 48 - 20;
                return null;
            });
            // RIGHT is held, not pressed, so the hero keeps walking until the result scene
            // appears.
            phone.hold(Handset.RIGHT);
            phone.await(() -> game.scene == 9, "the result");
            phone.release(Handset.RIGHT);
            int score = game.score;
            assertTrue(score >= 600, "the bonus counts three lives");
            phone.press(Handset.SELECT);
            phone.await(() -> game.scene == 3 && !game.transitioning, "the stage select");
            // Offset 4 records the stage reached. Best scores sit from offset 32 at 4 bytes per
            // stageIndex, so stage mode's first stage, with stageIndex 1, is read at 36.
            assertEquals(1, phone.scratchpadInt(4));
            assertEquals(score, phone.scratchpadInt(32 + 4));
        }
    }

    @Test
    void endlessModeScrollsUpAScreenAndBuildsNewRows() throws Exception {
        try (Handset phone = new Handset()) {
            GameCanvas game = phone.startAndPlay(1);
            // Endless mode uses stageIndex 0, so its best score is at offset 32.
            assertEquals(0, game.stageIndex);
            byte[] topRows = new byte[5];
            int advance = phone.paused(() -> {
                // The hero is dropped from rest onto row 10 to set off the scroll. Rows 8 to 12
                // are copied first, because after one scroll they should be rows 0 to 4.
                game.hero.posY = game.hero.prevPosY = game.rowY[10] - 48 - 30;
                game.hero.velY = 0;
                System.arraycopy(game.rowTypes, 8, topRows, 0, 5);
                return game.rowY[8];
            });
            phone.await(() -> game.scrollCount == 2, "a scroll");
            // The total scrolled must equal row 8's y before the scroll.
            assertEquals(advance, game.scrolledTotal);
            phone.paused(() -> {
                for (int i = 0; i < 5; i++) {
                    assertEquals(topRows[i], game.rowTypes[i], "the top rows moved down");
                }
                return null;
            });
        }
    }

    @Test
    void gameOverOffersRetryAndSavesANewBest() throws Exception {
        try (Handset phone = new Handset()) {
            GameCanvas game = phone.startAndPlay(1);
            phone.paused(() -> {
                game.score = 1234;
                // Time left of 1 ends the game at once, and 1234 is above the empty best, so a
                // record is expected.
                game.timeRemaining = 1;
                return null;
            });
            phone.await(() -> game.scene == 12, "the game over choices");
            assertTrue(game.newRecord);
            phone.press(Handset.SOFT2);
            phone.await(() -> game.scene == 5, "the retry");
            assertEquals(1234, phone.scratchpadInt(32));
            // The retry starts from a score of 0, while the record stays saved at offset 32.
            assertEquals(0, game.score);
        }
    }

    @Test
    void settingsChangedInTheMenuAreReadBackAtTheNextStart() throws Exception {
        try (Handset phone = new Handset()) {
            phone.startAtTitle();
            // SOFT1 opens the menu (subState 1); the next three keys change the settings.
            phone.press(Handset.SOFT1);
            phone.await(() -> phone.game().subState == 1, "the menu");
            phone.press(Handset.RIGHT);
            phone.press(Handset.DOWN);
            phone.press(Handset.SELECT);
            phone.press(Handset.SOFT1);
            phone.await(() -> !phone.game().inSubMenu, "the menu closed");
            // The restart rereads the scratchpad into a new game object, so these asserts check
            // what was saved, not what was left in memory.
            phone.restart();
            assertEquals(4, phone.game().volumeLevel);
            assertTrue(phone.game().vibrationEnabled);
            assertTrue(phone.game().autoWallKick);
        }
    }

    @Test
    void helpPagesTurnAndCloseFromTheMainMenuAndFromTheMenu() throws Exception {
        try (Handset phone = new Handset()) {
            phone.startAtTitle();
            phone.chooseFromMainMenu(3);
            GameCanvas game = phone.game();
            phone.await(() -> game.inSubMenu && game.subState == 3, "help");
            // Five RIGHTs from page 0 stop at page 4 instead of wrapping, and LEFT then goes back
            // one page.
            for (int i = 0; i < 5; i++) {
                phone.press(Handset.RIGHT);
            }
            assertEquals(4, game.subCursor);
            phone.press(Handset.LEFT);
            assertEquals(3, game.subCursor);
            phone.press(Handset.SELECT);
            phone.await(() -> !game.inSubMenu && game.scene == 2, "the main menu");

            // Help is also reached from the SOFT1 menu, and there SOFT1 returns to the menu
            // instead of closing it.
            phone.press(Handset.SOFT1);
            phone.await(() -> game.subState == 1, "the menu");
            for (int i = 0; i < 5; i++) {
                phone.press(Handset.DOWN);
            }
            phone.press(Handset.SELECT);
            phone.await(() -> game.subState == 3, "help from the menu");
            phone.press(Handset.SOFT1);
            phone.await(() -> game.subState == 1, "back in the menu");
        }
    }

    @Test
    void rankingSendsTheBestScoresAndShowsThePages() throws Exception {
        try (Handset phone = new Handset()) {
            phone.startAtTitle();
            GameCanvas game = phone.game();
            // The assignment's value serves as the Supplier's result.
            phone.paused(() -> game.bestScores[0] = 500);
            phone.sendScoresFromMainMenu();
            // Only the first best score gets a place; 0 means the second has none.
            assertEquals(1, game.rankPositions[0]);
            assertEquals(0, game.rankPositions[1]);
            assertEquals("NULLGWDOCOMO", game.rankNames[0][0]);
            assertEquals(500, game.rankScores[0][0]);
            assertEquals("", game.rankNames[0][1]);
            // The received ranking is stored in the scratchpad at offsets 76 and 120.
            assertEquals(1, phone.scratchpadInt(76));
            assertEquals(500, phone.scratchpadInt(120));
            phone.press(Handset.RIGHT);
            // RIGHT on the ranking pages leaves the cursor on the ranking entry, 2.
            assertEquals(2, game.menuIndex);
        }
    }

    @Test
    void exitAsksAndEndsTheApplicationOnlyOnYes() throws Exception {
        try (Handset phone = new Handset()) {
            phone.startAtTitle();
            phone.chooseFromMainMenu(4);
            // DOWN then SELECT answers no, back to the main menu. The two SELECTs after it reopen
            // exit, with the cursor still on entry 4, and answer yes.
            phone.press(Handset.DOWN);
            phone.press(Handset.SELECT);
            phone.await(() -> phone.game().scene == 2, "the main menu");
            assertTrue(phone.app.isAlive());
            phone.press(Handset.SELECT);
            phone.press(Handset.SELECT);
            assertTrue(phone.ended());
        }
    }

    @Test
    void resumeReleasesTheKeys() throws Exception {
        try (Handset phone = new Handset()) {
            phone.startAtTitle();
            phone.hold(Handset.RIGHT);
            // While the key is down it reads 0; resume() alone, with no release sent, turns it to
            // 1.
            assertEquals(0, phone.game().takeKeyState(Handset.RIGHT, true));
            Launcher.application.resume();
            assertEquals(1, phone.game().takeKeyState(Handset.RIGHT, true));
        }
    }
}
