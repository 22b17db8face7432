package ru.rentaza.installer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_app.view.*
import ru.rentaza.installer.content.App

/**
 * A page of apps: title, description, a check box bound to select, and the download state from
 * progress. The apps are the catalog's own objects, so each new view shows their current state.
 */
class PagerAppFragment : Fragment() {
    private var apps: List<App> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = inflater.inflate(R.layout.fragment_list, container, false) as RecyclerView
        list.adapter = ItemAdapter(apps, R.layout.item_app) { view, app ->
            view.cbSelect.setOnCheckedChangeListener(null)
            view.cbSelect.text = app.title
            view.cbSelect.isChecked = app.select
            view.cbSelect.setOnCheckedChangeListener { _, checked -> app.select = checked }
            view.tvDescription.text = app.description
            view.tvProgress.text = when (app.progress) {
                -1 -> ""
                -2 -> getString(R.string.download_failed)
                101 -> getString(R.string.downloaded)
                else -> getString(R.string.downloading, app.progress)
            }
        }
        return list
    }

    companion object {
        fun newInstance(apps: List<App>) = PagerAppFragment().also { it.apps = apps }
    }
}

/**
 * Shows items in views of the given layout, filled by bind.
 */
internal class ItemAdapter<T>(private val items: List<T>, private val layout: Int, private val bind: (View, T) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView, items[position])
}
