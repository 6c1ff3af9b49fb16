/*
 * Checks that Queue, built over a MutableList the caller supplies, gives items back first in,
 * first out, and that once it is empty isEmpty is true while peek and dequeue return null.
 */
package com.teldatec.robotcontrol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueTest {

    @Test
    fun givesBackInOrderThenNothing() {
        val queue = Queue(mutableListOf())
        queue.enqueue(70)
        queue.enqueue(102)
        queue.enqueue(53)
        assertEquals(3, queue.size())
        assertEquals(70, queue.peek())
        assertEquals(listOf(70, 102, 53), List(3) { queue.dequeue() })
        assertTrue(queue.isEmpty)
        assertNull(queue.peek())
        assertNull(queue.dequeue())
    }
}
