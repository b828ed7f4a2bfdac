/*
 * Shows a list of trading symbols in a RecyclerView, each row with a selection switch, an editable
 * lot size, an editable trade count and a signal indicator. submitList stores a map of signals and
 * then hands the symbols to ListAdapter, which diffs them by name. Each bind looks up the row's
 * signal under a normalized name and asks SymbolsManager for the use-all flag and the lot size to
 * show. The switch listener and the two text watchers write edits straight back into the bound
 * Symbol object, so rows mutate the list's items in place.
 */
package com.velmeza.itrade.adapters

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.switchmaterial.SwitchMaterial
import com.velmeza.itrade.R
import com.velmeza.itrade.api.models.Signal
import com.velmeza.itrade.models.Symbol
import com.velmeza.itrade.utils.SymbolsManager

import java.util.Locale

class SymbolsAdapter(private val symbolsManager: SymbolsManager) : 
    ListAdapter<Symbol, SymbolsAdapter.SymbolViewHolder>(SymbolDiffCallback()) {

    /**
     * Keys are symbol names with spaces and underscores removed, in upper case, as built in
     * onBindViewHolder; the whole map is replaced on each submitList.
     */
    private var signalsBySymbol: Map<String, Signal> = emptyMap()

    /**
     * The map is assigned before the list is submitted, so any bind that follows the submission
     * reads the new signals.
     */
    fun submitList(symbols: List<Symbol>, signals: Map<String, Signal>) {
        this.signalsBySymbol = signals
        super.submitList(symbols)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_symbol, parent, false)
        return SymbolViewHolder(view)
    }

    override fun onBindViewHolder(holder: SymbolViewHolder, position: Int) {
        val symbol = getItem(position)
        // For example, "eur_usd" and "EUR USD" both become "EURUSD", the key form used for the
        // signal lookup.
        val normalizedSymbolName: String = symbol.name
            .replace(" ", "")
            .replace("_", "")
            .uppercase()
        holder.bind(symbol, signalsBySymbol[normalizedSymbolName])  // Pass the signal
    }

    /**
     * Rows are matched by name alone, and a matched row is redrawn only when the old and new
     * Symbol are not equal.
     */
    class SymbolDiffCallback : DiffUtil.ItemCallback<Symbol>() {
        override fun areItemsTheSame(oldItem: Symbol, newItem: Symbol): Boolean {
            return oldItem.name == newItem.name
        }

        override fun areContentsTheSame(oldItem: Symbol, newItem: Symbol): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * It is inner so that bind can reach the adapter's symbolsManager.
     */
    inner class SymbolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbolName: TextView = itemView.findViewById(R.id.symbol_name)
        private val symbolSwitch: SwitchMaterial = itemView.findViewById(R.id.symbol_switch)
        
        // Lot size views
        private val lotSizeContainer: LinearLayout = itemView.findViewById(R.id.lot_size_container)
        val symbolLotSize: EditText = itemView.findViewById(R.id.symbol_lot_size)
        private val lotSizeRange: TextView = itemView.findViewById(R.id.lot_size_range)
        
        // Trades views
        private val tradesContainer: LinearLayout = itemView.findViewById(R.id.trades_container)
        val symbolTrades: EditText = itemView.findViewById(R.id.symbol_trades)
        private val tradesRange: TextView = itemView.findViewById(R.id.trades_range)
        
        private val signalIndicator: TextView = itemView.findViewById(R.id.signal_indicator)

        // The watchers of the symbol bound last, taken off before the next bind sets the fields
        private var lotSizeWatcher: TextWatcher? = null
        private var tradesWatcher: TextWatcher? = null

        fun bind(symbol: Symbol, signal: Signal?) {
            Log.d("SymbolsAdapter", "Binding symbol: ${symbol.name}, isSelected: ${symbol.isSelected}, " +
                    "signal: ${signal?.lots}, trades: ${symbol.trades}")
            symbolName.text = symbol.name.takeIf { it.isNotEmpty() } ?: "Unknown Symbol"
            // The old listener is cleared first so that setting isChecked on a recycled row does
            // not run the previous symbol's listener and write into that symbol.
            symbolSwitch.setOnCheckedChangeListener(null)
            symbolSwitch.isChecked = symbol.isSelected
            // The setText calls below would otherwise fire the watchers of the symbol this view
            // showed before, which would clamp and store values into that symbol.
            symbolLotSize.removeTextChangedListener(lotSizeWatcher)
            symbolTrades.removeTextChangedListener(tradesWatcher)
            
            val useAllSymbols = symbolsManager.getUseAllSymbols()
            // A null result leaves the field empty and keeps both the lot size container and the
            // signal indicator hidden.
            val lotSizeToDisplay = symbolsManager.getLotSizeForSymbol(symbol.name, symbol, signal)
            
            // Setup lot size
            symbolLotSize.apply {
                // Locale.US keeps a dot as the decimal separator, so 0.1 shows as "0.10".
                setText(lotSizeToDisplay?.let { String.format(Locale.US, "%.2f", it) } ?: "")
            }
            
            lotSizeRange.text = "(min: ${symbol.minLot})"
            
            // Setup trades
            symbolTrades.apply {
                // Zero or negative trade counts show as 1, the lower bound the trades watcher
                // enforces.
                setText(symbol.trades.takeIf { it > 0 }?.toString() ?: "1")  // Default to 1 if trade count is 0 or less
            }
            
            tradesRange.text = "(1-100)"
            
            // Update UI based on selection and useAllSymbols state
            val isSymbolSelected = symbol.isSelected || useAllSymbols
            
            // Show/hide lot size container based on selection and conditions
            lotSizeContainer.visibility = if (isSymbolSelected && 
                                            !useAllSymbols &&
                                            lotSizeToDisplay != null &&
                                            signal == null) {
                // isSymbolSelected is true whenever useAllSymbols is, so this branch needs
                // symbol.isSelected with use-all off, a lot size, and no signal for the row.
                View.VISIBLE
            } else {
                View.GONE
            }
            
            // Like the lot size rule, this reduces to symbol.isSelected with use-all off.
            tradesContainer.visibility = if (isSymbolSelected && !useAllSymbols) {
                View.VISIBLE
            } else {
                View.GONE
            }
            
            // The indicator tests symbol.isSelected directly, and it needs a non-null signal where
            // the lot size container needs a null one, so the two are never shown together.
            signalIndicator.visibility = if (symbol.isSelected && signal != null && lotSizeToDisplay != null) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Handle switch changes
            symbolSwitch.setOnCheckedChangeListener { _, isChecked ->
                symbol.isSelected = isChecked
                // These repeat the bind rules with isChecked in place of symbol.isSelected;
                // useAllSymbols, lotSizeToDisplay and signal are the values captured at this bind.
                lotSizeContainer.visibility = if (isChecked && 
                                                !useAllSymbols && 
                                                lotSizeToDisplay != null &&
                                                signal == null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                tradesContainer.visibility = if (isChecked && !useAllSymbols) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                signalIndicator.visibility = if (isChecked && signal != null && lotSizeToDisplay != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            // Handle lot size text changes
            lotSizeWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Commas become dots, so "0,5" parses as 0.5.
                    val inputText = s.toString().replace(",", ".")
                    if (inputText.isNotEmpty()) {
                        try {
                            val value = inputText.toDouble()
                            when {
                                // Input with fewer than the two decimals the field shows, such as
                                // "0" or "0.0", may still be typed into range, so it stays as typed.
                                value < symbol.minLot && inputText.substringAfter('.', "").length < 2 -> {
                                    // With minLot 0.01, typing "0" or "0.0" stores 0.01 but leaves
                                    // the text as typed, while "0.00" falls to the next branch and
                                    // is rewritten to "0.01".
                                    symbol.lotSize = symbol.minLot
                                }
                                value < symbol.minLot -> {
                                    // Set to minimum value if too low
                                    symbol.lotSize = symbol.minLot
                                    // This setText runs this watcher again on the formatted bound,
                                    // which then usually takes the in-range branch; setSelection
                                    // puts the caret at the end of the new text.
                                    symbolLotSize.setText(String.format(Locale.US, "%.2f", symbol.minLot))
                                    symbolLotSize.setSelection(String.format(Locale.US, "%.2f", symbol.minLot).length)
                                }
                                value > symbol.maxLot -> {
                                    // Set to maximum value if too high
                                    symbol.lotSize = symbol.maxLot
                                    // With maxLot 100, typing "150" stores 100 and rewrites the
                                    // field to "100.00".
                                    symbolLotSize.setText(String.format(Locale.US, "%.2f", symbol.maxLot))
                                    symbolLotSize.setSelection(String.format(Locale.US, "%.2f", symbol.maxLot).length)
                                }
                                else -> {
                                    symbol.lotSize = value
                                }
                            }
                        } catch (e: NumberFormatException) {
                            // Text such as "." or "1.2.3" clears the field; that setText re-enters
                            // the watcher, which takes the empty branch and stores 0.0 again.
                            symbol.lotSize = 0.0
                            symbolLotSize.setText("")
                            symbolLotSize.setSelection(0)
                        }
                    } else {
                        // An empty field is kept empty, with the lot size stored as 0.0.
                        symbol.lotSize = 0.0
                    }
                }
            }
            // It is attached only after the field's text has been set, so the initial setText
            // during bind does not run it.
            symbolLotSize.addTextChangedListener(lotSizeWatcher)

            // Add text watcher for trades
            tradesWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Unlike the lot size, commas are not converted, and toInt rejects any decimal
                    // text.
                    val inputText = s.toString()
                    if (inputText.isNotEmpty()) {
                        try {
                            val value = inputText.toInt()
                            when {
                                value < 1 -> {
                                    symbol.trades = 1
                                    // The rewritten "1" re-enters this watcher and is in range, so
                                    // it stops there; the caret goes after the single digit.
                                    symbolTrades.setText("1")
                                    symbolTrades.setSelection(1)
                                }
                                value > 100 -> {
                                    symbol.trades = 100
                                    symbolTrades.setText("100")
                                    // For example, "250" becomes "100", with the caret at position
                                    // 3, the end of that text.
                                    symbolTrades.setSelection(3)
                                }
                                else -> {
                                    symbol.trades = value
                                }
                            }
                        } catch (e: NumberFormatException) {
                            // Decimal text such as "1.5" resets to 1, and so does a number too
                            // large for Int, such as "99999999999", which therefore gives 1 rather
                            // than the 100 cap.
                            symbol.trades = 1
                            symbolTrades.setText("1")
                            symbolTrades.setSelection(1)
                        }
                    } else {
                        symbol.trades = 1
                        // Deleting all the text shows "1" at once, so the field is never left
                        // blank.
                        symbolTrades.setText("1")
                        symbolTrades.setSelection(1)
                    }
                }
            }
            // Bind removes this watcher again before it sets the field for the next symbol.
            symbolTrades.addTextChangedListener(tradesWatcher)
        }
    }
}
