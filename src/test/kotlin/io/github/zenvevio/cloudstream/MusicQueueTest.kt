/*
 * Checks Music's queue: play sets the current track and the queue, playNext and addToQueue move a
 * track instead of duplicating it, and next and previous follow the repeat and shuffle flags.
 * Music keeps this state between tests, so the first test sets both flags and turns shuffle off
 * again at the end.
 */
package io.github.zenvevio.cloudstream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicQueueTest {
    /**
     * Tracks differ only by n, so each number gives a distinct track.
     */
    private fun song(n: Int) = Music.Track("ytsearch:song $n", "Song $n", "Artist", null, 200L)

    @Test
    fun playNextAddToQueueNextAndRepeat() {
        val (a, b, c, d) = (1..4).map(::song)
        Music.shuffle = false
        Music.repeat = 0
        Music.play(a, listOf(a, b, c))
        // c moves to just after the current track a: [a, b, c] becomes [a, c, b].
        Music.playNext(c)
        assertEquals(listOf(a, c, b), Music.queue)
        Music.addToQueue(c) // moves to the end
        assertEquals(listOf(a, b, c), Music.queue)
        Music.addToQueue(d)
        assertEquals(listOf(a, b, c, d), Music.queue)
        Music.next()
        assertEquals(b, Music.current)
        Music.previous()
        assertEquals(a, Music.current)
        Music.play(d, Music.queue)
        Music.repeat = 1
        // From the last track d with repeat 1, next wraps to a.
        Music.next()
        assertEquals(a, Music.current) // repeat-all wraps to the first
        Music.repeat = 0
        Music.shuffle = true
        Music.next()
        assertTrue(Music.current != a && Music.current in Music.queue)
        Music.shuffle = false
    }

    @Test
    fun playNextOnASongBeforeTheCurrentOne() {
        val (a, b, c, d) = (1..4).map(::song)
        Music.play(c, listOf(a, b, c, d))
        // b, which sits before the current track c, is taken out and put after c: [a, b, c, d]
        // becomes [a, c, b, d].
        Music.playNext(b)
        assertEquals(listOf(a, c, b, d), Music.queue)
    }
}
