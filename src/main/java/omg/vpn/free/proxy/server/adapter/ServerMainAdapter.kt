/*
 * Shows the servers as rows and binds each one with its title, VIP frame, checkbox, click handling
 * and a ping request keyed by its view holder. A VIP user's pick moves the single checked box to
 * that row, records the server id and reports the server to clickCallback. Any other pick unchecks
 * the box and calls selectServerOnDeniedVip.
 */
package omg.vpn.free.proxy.server.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import omg.vpn.free.proxy.R
import omg.vpn.free.proxy.model.serversentity.ServerEntity
import omg.vpn.free.proxy.ping.PingCheckHelper
import omg.vpn.free.proxy.util.sharedpr.SharedSettings
import omg.vpn.free.proxy.view.views.CustomCheck

class ServerMainAdapter(val clickCallback: ClickCallback, val selectServerOnDeniedVip: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var layoutInflater: LayoutInflater? = null
    /**
     * Changing this does not notify the adapter, so rows already bound keep their old look until
     * they are bound again.
     */
    private var isVip = false
    private val allServersList = ArrayList<ServerEntity>()

    private var mPingCheckHelper: PingCheckHelper<ServerViewHolder>? = null

    /**
     * Read once, at construction, so a later change to key_current_server needs a new adapter.
     * A VIP pick in the list replaces it.
     */
    private var selectedServer: Int = SharedSettings.getInt("key_current_server")

    /**
     * Checkbox of the row last bound to the selected server, or last picked. It stays
     * uninitialized until such a row binds or is picked.
     */
    private lateinit var selectedServerCheckBox: CustomCheck

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter, then
     * redraws every row.
     */
    fun setAllServers(allServer: List<ServerEntity>) {
        allServersList.clear()
        allServersList.addAll(allServer)
        notifyDataSetChanged()
    }

    /**
     * Holders act as ping targets. A recycled holder bound to another server replaces its pending
     * address, so the old server's result is dropped.
     */
    fun setmPingChecker(pingCheckHelper: PingCheckHelper<ServerViewHolder>?) {
        this.mPingCheckHelper = pingCheckHelper
    }

    fun setVip(newVipStatus: Boolean) {
        this.isVip = newVipStatus
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The inflater is taken from the first parent's context and reused.
        layoutInflater = layoutInflater ?: LayoutInflater.from(parent.context)

        return ServerViewHolder(layoutInflater!!.inflate(R.layout.item_server, parent, false))

    }


    override fun getItemCount(): Int {
        return allServersList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ServerViewHolder) {
            holder.bind(allServersList[position])

        }
    }

    /**
     * Example: a VIP user taps the row for id 7 while id 3 is selected. Row 3's box is unchecked
     * and row 7's is checked, selectedServer becomes 7, then clickCallback receives the server.
     */
    fun checkServer(server: ServerEntity, checkBox: CustomCheck) {
        if (isVip) {
            uncheckCheckedServer()
            checkBox.setChecked(true)
            selectedServer = server.id
            selectedServerCheckBox = checkBox
            clickCallback.click(server)
        } else {
            checkBox.setChecked(false)
            selectServerOnDeniedVip.invoke()
        }
    }

    fun uncheckCheckedServer() {
        // Does nothing if no row for the selected server has been bound or picked yet.
        if (::selectedServerCheckBox.isInitialized)
            selectedServerCheckBox.setChecked(false)
    }

    inner class ServerViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val freeFrame: ImageView = rootView.findViewById(R.id.free_frame)


        private val freeServerItemBg: ImageView = rootView.findViewById(R.id.freeServerItemBg)

        var server: ServerEntity? = null

        private val checkBox: CustomCheck = rootView.findViewById(R.id.selectOptimalServer)

        fun bind(server: ServerEntity) {
            this.server = server

            // The VIP frame is shown only to non-VIP users.
            freeFrame.visibility = if (!isVip) View.VISIBLE else View.GONE
            val textView: TextView = itemView.findViewById(R.id.countryServerIndicator)
            textView.text = server.title

            Glide.with(freeFrame.context).load(R.drawable.vip).into(freeFrame)

            Glide.with(freeFrame.context).load(R.drawable.servers_item_bg).into(freeServerItemBg)

            // Non-VIP rows keep whatever checked state the box already had.
            if (isVip) {
                checkBox.setChecked(selectedServer == server.id)
            }
            // Keeps a reference to this row's box so that a later pick can uncheck it.
            if (selectedServer == server.id) {
                selectedServerCheckBox = checkBox
            }
            itemView.setOnClickListener { checkServer(server, checkBox) }
            checkBox.setOnClickListener { checkServer(server, checkBox) }
            // server.ip must be non-null while a helper is set, since queuePing asserts that its
            // url is not null.
            mPingCheckHelper?.queuePing(this, server.ip)

        }

        fun bindPing(ping: String){
            itemView.findViewById<TextView>(R.id.serverPing).text = itemView.context.getString(R.string.ping_ms, ping)
            // Queues the same server again, so each bindPing call starts another ping for this
            // row.
            mPingCheckHelper?.queuePing(this, server?.ip)
        }

    }

}
