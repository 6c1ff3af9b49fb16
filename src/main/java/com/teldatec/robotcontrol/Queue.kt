package com.teldatec.robotcontrol

class Queue (list: MutableList<Int>){
    var items: MutableList<Int>

    // check the queue is empty
    val isEmpty : Boolean
        get() = items.isEmpty()
    // get a count of the queue
    fun size() : Int {
        return items.count()
    }

    init {
        // The caller's list is used directly, so outside changes to it show up in the queue.
        items = list;
    }

    fun enqueue (element : Int){
        items.add(element)
    }
    fun dequeue() : Int?{

        if (isEmpty){
            return null
        } else {
            // removeAt(0) shifts every remaining item, so each dequeue takes linear time.
            return items.removeAt(0)
        }
    }

    //return the front item
    fun peek() : Int?{
        if (isEmpty){
            return null
        }
        return items[0]
    }

    override fun toString(): String {
        return items.toString()
    }
}
