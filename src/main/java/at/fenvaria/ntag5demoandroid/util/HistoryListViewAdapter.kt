package at.fenvaria.ntag5demoandroid.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.preference.PreferenceManager
import at.fenvaria.ntag5demo1.data.TemperatureData
import at.fenvaria.ntag5demoandroid.R
import java.text.DateFormat

/** Rows of date and time and the temperature in the unit chosen in settings; resource is not a row. */
class HistoryListViewAdapter(context: Context, resource: Int, list: List<TemperatureData>) :
    ArrayAdapter<TemperatureData>(context, resource, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.history_list_item, parent, false)
        val entry = getItem(position)!!
        val unit = PreferenceManager.getDefaultSharedPreferences(context).getString("selected_measurement", "C")!!
        val celsius = TemperatureUtil.byteArrayTemperatureToCelsius(entry.temperature)!!
        val temperature = when (unit) {
            "F" -> TemperatureUtil.celsiusToFahrenheit(celsius)
            "K" -> TemperatureUtil.celsiusToKelvin(celsius)
            else -> celsius
        }
        row.findViewById<TextView>(R.id.historyDate).text =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(entry.timestamp)
        row.findViewById<TextView>(R.id.historyTemperature).text = String.format(
            context.getString(R.string.temperature_format_string), temperature.replace(",", ".").toDouble(), unit)
        return row
    }
}
