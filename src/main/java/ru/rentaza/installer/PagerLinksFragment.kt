package ru.rentaza.installer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_link.view.*
import ru.rentaza.installer.content.Link

/**
 * A page of links: title and description; a tap opens the link in a browser.
 */
class PagerLinksFragment : Fragment() {
    private var links: List<Link> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = inflater.inflate(R.layout.fragment_list, container, false) as RecyclerView
        list.adapter = ItemAdapter(links, R.layout.item_link) { view, link ->
            view.tvTitle.text = link.title
            view.tvDescription.text = link.description
            view.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) }
        }
        return list
    }

    companion object {
        fun newInstance(links: List<Link>) = PagerLinksFragment().also { it.links = links }
    }
}
