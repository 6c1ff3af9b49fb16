/*
 * Binds a list of strings to RecyclerView rows, one row per entry, and reports taps by position.
 * Each row is inflated from device_name as a LinearLayout and its bt_item text is set to the
 * entry. A new click listener then calls the supplied listener with the row's index, and the
 * caller looks the entry up itself, as DeviceListActivity does with btdevices[idx].
 */
package com.teldatec.robotcontrol

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ListAdapter(private val myDataset: ArrayList<String>, val listener: (Int) -> Unit) :
    RecyclerView.Adapter<ListAdapter.MyViewHolder>() {

    class MyViewHolder(val line: LinearLayout) : RecyclerView.ViewHolder(line) {
        fun bind(item: String, pos: Int, listener: (Int) -> Unit){
            line.findViewById<TextView>(R.id.bt_item).text = item
            line.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // pos is captured at bind time, so after the dataset changes the caller must
                    // call notifyDataSetChanged so rows bind again with current indices, as
                    // DeviceListActivity does after refilling btdevices.
                    listener(pos)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListAdapter.MyViewHolder {
        // create a new view
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.device_name, parent, false) as LinearLayout
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        //replace the contents of the view with that element
        holder.bind(myDataset[position], position, listener)
    }

    override fun getItemCount() = myDataset.size

}
