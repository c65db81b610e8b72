/*
 * Checks GameEngine.evaluate, which ranks five card ids from 0 (no hand) up to 9, and
 * GameEngine.cells, which gives the five board indexes of a numbered line. The hand helper builds
 * the ids from rank and suit pairs through card.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that score a line: its cells and the poker hand of its five cards. */
public class HandTest {
    // Card ids: rank * 4 + suit, rank 0 a two, 12 an ace.
    static int card(int rank, int suit) {
        // For example, rank 12 with suit 3 gives 51, the highest id, and rank 0 with suit 0 gives
        // 0.
        return rank * 4 + suit;
    }

    static int hand(int... ranksAndSuits) {
        int[] cards = new int[5];
        for (int i = 0; i < 5; i++) {
            cards[i] = card(ranksAndSuits[2 * i], ranksAndSuits[2 * i + 1]);
        }
        return GameEngine.evaluate(cards);
    }

    @Test
    public void handsRankAsInPoker() {
        assertEquals(0, hand(0, 0, 3, 1, 5, 2, 9, 3, 12, 0));
        assertEquals(1, hand(4, 0, 4, 1, 5, 2, 9, 3, 12, 0));
        assertEquals(2, hand(4, 0, 4, 1, 9, 2, 9, 3, 12, 0));
        assertEquals(3, hand(4, 0, 4, 1, 4, 2, 9, 3, 12, 0));
        assertEquals(4, hand(3, 0, 4, 1, 5, 2, 6, 3, 7, 0));
        // An ace can count low, so A-2-3-4-5 still scores 4.
        assertEquals(4, hand(12, 0, 0, 1, 1, 2, 2, 3, 3, 0));
        assertEquals(4, hand(8, 0, 9, 1, 10, 2, 11, 3, 12, 0));
        // K-A-2-3-4 does not wrap round the ace and scores 0.
        assertEquals(0, hand(11, 0, 12, 1, 0, 2, 1, 3, 2, 0));
        assertEquals(5, hand(0, 2, 3, 2, 5, 2, 9, 2, 12, 2));
        assertEquals(6, hand(4, 0, 4, 1, 4, 2, 9, 3, 9, 0));
        assertEquals(7, hand(4, 0, 4, 1, 4, 2, 4, 3, 9, 0));
        assertEquals(8, hand(3, 1, 4, 1, 5, 1, 6, 1, 7, 1));
        assertEquals(8, hand(12, 3, 0, 3, 1, 3, 2, 3, 3, 3));
        assertEquals(9, hand(8, 0, 9, 0, 10, 0, 11, 0, 12, 0));
    }

    @Test
    public void linesAreRowsColumnsAndDiagonals() {
        assertArrayEquals(new int[] { 5, 6, 7, 8, 9 }, GameEngine.cells(1));
        assertArrayEquals(new int[] { 2, 7, 12, 17, 22 }, GameEngine.cells(7));
        assertArrayEquals(new int[] { 0, 6, 12, 18, 24 }, GameEngine.cells(10));
        assertArrayEquals(new int[] { 4, 8, 12, 16, 20 }, GameEngine.cells(11));
    }
}
