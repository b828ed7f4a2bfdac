/*
 * Binds a list of LicenseInfo records to item_license rows, showing each with a masked key, a
 * formatted expiry and an Active or Inactive badge. Taps on a row's activate or delete button go
 * to the callbacks given at construction. submitList replaces the whole list and redraws every
 * row.
 */
package com.velmeza.itrade

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LicensesAdapter(
    private val onActivateClick: (LicenseInfo) -> Unit,
    private val onDeleteClick: (LicenseInfo) -> Unit
) : RecyclerView.Adapter<LicensesAdapter.LicenseViewHolder>() {

    /**
     * Replaced wholesale by submitList; the adapter never changes its contents itself.
     */
    private var licenses: List<LicenseInfo> = emptyList()

    class LicenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val productName: TextView = itemView.findViewById(R.id.product_name)
        val licenseKey: TextView = itemView.findViewById(R.id.license_key)
        val expiryDate: TextView = itemView.findViewById(R.id.expiry_date)
        val status: TextView = itemView.findViewById(R.id.status)
        val activateButton: MaterialButton = itemView.findViewById(R.id.activate_button)
        val deleteButton: MaterialButton = itemView.findViewById(R.id.delete_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicenseViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_license, parent, false)
        return LicenseViewHolder(view)
    }

    /**
     * Every property is set in both branches because holders are recycled. A row last bound to an
     * active license must have its color, background and button visibility reset for an inactive
     * one. An expiry of 0 or less shows No expiration; otherwise it is read as epoch milliseconds
     * and formatted with an abbreviated month name.
     */
    override fun onBindViewHolder(holder: LicenseViewHolder, position: Int) {
        val license = licenses[position]

        holder.productName.text = license.productName
        holder.licenseKey.text = maskLicenseKey(license.licenseKey)
        holder.expiryDate.text = if (license.expiryDate > 0) {
            SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Date(license.expiryDate))
        } else {
            "No expiration"
        }

        // Set status
        holder.status.text = if (license.isActive) "Active" else "Inactive"
        if (license.isActive) {
            holder.status.setTextColor(holder.itemView.context.getColor(R.color.status_green))
            holder.status.setBackgroundResource(R.drawable.rounded_status_badge)
        } else {
            holder.status.setTextColor(holder.itemView.context.getColor(R.color.status_red))
            holder.status.setBackgroundResource(android.R.color.transparent)
        }

        // Set visibility of activate button
        holder.activateButton.visibility = if (license.isActive) View.GONE else View.VISIBLE

        // Set click listeners
        holder.activateButton.setOnClickListener { onActivateClick(license) }
        holder.deleteButton.setOnClickListener { onDeleteClick(license) }
    }

    override fun getItemCount(): Int = licenses.size

    fun submitList(newLicenses: List<LicenseInfo>) {
        licenses = newLicenses
        // Redraws all rows, with no per-item change detection.
        notifyDataSetChanged()
    }

    /**
     * Keys over 8 characters keep their first and last four; a 9-character key ABCDEFGHI becomes
     * ABCD-****-FGHI, dropping the middle character. Keys of 8 or fewer characters are returned
     * unchanged.
     */
    private fun maskLicenseKey(key: String): String {
        return if (key.length > 8) {
            val prefix = key.substring(0, 4)
            val suffix = key.substring(key.length - 4)
            "$prefix-****-$suffix"
        } else {
            key
        }
    }
}
