/*
 * Reads a temperature history from an NTAG5 tag when an NFC intent arrives and shows it as a list,
 * newest first, and as a bar chart. processIntent empties the list and chart, then cardLogic gets
 * the tag from the NXP helper library. readHistory walks tag memory two blocks at a time, and
 * readEntry decodes each record into a timestamp and raw temperature bytes. historyList is shared
 * by the list adapter and setBarChartData, so every change to it is followed by a notify call. The
 * lateinit views are bound in onCreateView, which must run before onResume or processIntent.
 */
package at.fenvaria.ntag5demoandroid.ui.lm75b

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.ntag5demo1.data.TemperatureData
import at.fenvaria.ntag5demoandroid.R
import at.fenvaria.ntag5demoandroid.util.HistoryListViewAdapter
import at.fenvaria.ntag5demoandroid.util.NxpLibraryHelper
import at.fenvaria.ntag5demoandroid.util.TemperatureUtil

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.nxp.nfclib.CardType
import com.nxp.nfclib.icode.ICodeFactory
import com.nxp.nfclib.icode.INTAG5
import com.nxp.nfclib.utils.Utilities

import java.nio.ByteBuffer
import java.util.Comparator
import java.util.Date

class HistoryFragment : Fragment() {
    lateinit var listView: ListView
    lateinit var listAdapter : HistoryListViewAdapter
    var infoLayout: ConstraintLayout? = null
    val TAG = HistoryFragment::class.java.simpleName

    /**
     * The adapter is built around this same list instance, so it is cleared and filled in place
     * rather than replaced.
     */
    var historyList: ArrayList<TemperatureData> = ArrayList()
    lateinit var barChart: BarChart

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.history_fragment, container, false)

        listView = v.findViewById(R.id.historyListView)
        // context!! throws if the fragment is not attached when the view is created.
        listAdapter = HistoryListViewAdapter(context!!, R.layout.history_fragment,historyList)
        infoLayout = v.findViewById(R.id.history_info_layout)
        barChart = v.findViewById(R.id.historyBarChart)

        listView.adapter = listAdapter

        return v
    }

    companion object {
        fun newInstance(): Fragment {
            return HistoryFragment()
        }
    }

    override fun onResume() {
        // The chart styling is reapplied on every resume, and it needs barChart to be bound
        // already.
        initBarChart()
        NxpLibraryHelper.library?.startForeGroundDispatch()

        super.onResume()
    }

    override fun onPause() {
        NxpLibraryHelper.library?.stopForeGroundDispatch()
        super.onPause()
    }

    fun processIntent(intent: Intent?) {
        Log.d(TAG, "PROCESS INTENT")
        // A null intent leaves the data from the previous tag on screen.
        if (intent != null) {
            // The reset runs first, so a failed read below ends with an empty list and chart and
            // the info layout visible.
            resetData()
            cardLogic(intent)
        }
    }

    private fun resetData() {
        historyList.clear()
        setBarChartData()

        listAdapter.notifyDataSetChanged()
        barChart.notifyDataSetChanged()

        listView.visibility = View.INVISIBLE
        infoLayout!!.setVisibility(View.VISIBLE)
    }

    private fun cardLogic(intent: Intent) {
        Log.d(TAG, "Tag Discovered")
        // The card type is only logged and does not decide whether the NTAG5 reading goes ahead.
        var type: CardType? = CardType.UnknownCard
        try {
            type = NxpLibraryHelper.library?.getCardType(intent)
            Log.d(TAG, "TAG: " + type?.getTagName())
            val tag: INTAG5 = ICodeFactory.getInstance().getNTAG5(NxpLibraryHelper.library?.customModules)
            Log.d(TAG, "UID: " + Utilities.dumpBytes(tag.uid))


            //------------------------
            // this section uses IC TAG Features for NTAG5
            //------------------------
            // ONLY use this algorithm for NTAG5 cards

            readHistory(tag)
            setBarChartData()

            listView.visibility = View.VISIBLE
            infoLayout?.setVisibility(View.GONE)
        } catch (e: Exception) {
            listView.visibility = View.INVISIBLE
            infoLayout?.setVisibility(View.VISIBLE)
            Log.e(TAG, e.message, e)
        }
    }

    private fun readHistory(tag: INTAG5) {
        val blockCounter = NxpLibraryHelper.readBlockCounterNTAG5(tag)
        Log.d(TAG, "Block Counter in history: $blockCounter")
        // do not count the counter block
        val totalMemory = tag.totalMemory / 4 / 2 - 2
        // Each step reads the pair of blocks starting at i, so the records sit at blocks (1,2),
        // (3,4) and so on.
        for(i in 1..totalMemory step 2){
            Log.d(TAG, "Read block: $i")
            var entry = readEntry(tag, i)
            if(entry == null) {
                break
            }
            else if(entry.timestamp.time == 0L){
                Log.d(TAG, "Reached end of written Memory at block: $i")
                break
            }

            historyList.add(entry)
            listAdapter.notifyDataSetChanged()
            Log.d(TAG, "entry added")
        }
        if(historyList.size > 1) {
            //sort descending by timestamp so that the latest entry is at index 0
            historyList.sortWith(Comparator { o1, o2 -> o2.timestamp.compareTo(o1.timestamp) })
        }
        listAdapter.notifyDataSetChanged()
    }

    private fun readEntry(tag: INTAG5, blockCounter: Int): TemperatureData? {
        // Two blocks are read from index blockCounter, narrowed to a byte, and only their first
        // eight bytes are decoded.
        val bytes = tag.readMultipleBlocks(2.toByte(), blockCounter.toByte(), 2.toByte())
        Log.d(TAG, "Read history Entry")
        //get the first 4 bytes -> 32bit int timestamp
        val timestampBytes = bytes.sliceArray(0..3)

        //get the next 4 bytes -> to float temp
        val temperatureBytes = bytes.sliceArray(4..7)

        //convert the timestamp bytes to a readable date
        val timestampBuffer = ByteBuffer.wrap(timestampBytes)
        // ByteBuffer reads big-endian by default, so the bytes 00 00 00 3C give 60.
        var timestampInt: Int = timestampBuffer.int
        // The converted string is used only to reject bad records and for logging. The raw bytes
        // are what gets stored.
        var temp: String? = TemperatureUtil.byteArrayTemperatureToCelsius(temperatureBytes)

        // when the temp bytes fail to parse, null is returned
        if (temp == null) {
            Log.d(TAG, "Error parsing temperature value")
            return null
        }

        // get Date of timestamp
        var timestamp: Date = Date(timestampInt.toLong() * 1000)
        Log.d(TAG, "Read timestamp: "+ (timestampInt*1000))
        Log.d(TAG, "Date: " + timestamp.toString())
        Log.d(TAG, "Temp: " + temp)
        // The raw bytes are kept so that setBarChartData can convert them to whichever unit is
        // selected at display time.
        return TemperatureData(timestamp, temperatureBytes)
    }

    private fun initBarChart() {
        val description = Description()
        description.text = ""
        barChart.description = description
        val legend: Legend = barChart.legend
        legend.isEnabled = false

        barChart.setScaleEnabled(false)
        // In MPAndroidChart, value labels are drawn only while fewer than this many entries are
        // visible.
        barChart.setMaxVisibleValueCount(30)

        val xAxis: XAxis = barChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        // A granularity of 1 matches the whole-number x positions that setBarChartData assigns.
        xAxis.granularity = 1f
        xAxis.setDrawLabels(false)

        val leftYAxis: YAxis = barChart.axisLeft
        leftYAxis.setDrawGridLines(false)

        val rightYAxis: YAxis = barChart.axisRight
        rightYAxis.setDrawGridLines(false)
        rightYAxis.setDrawLabels(false)
    }

    private fun setBarChartData() {
        //get Unit preference to display temperatures in selected measurement unit
        val preferences = PreferenceManager.getDefaultSharedPreferences(context!!)
        // The unit defaults to "C". A value other than C, F or K falls through the when and leaves
        // the Celsius string.
        val selectedMeasurement = preferences.getString("selected_measurement", "C")!!
        val entries: ArrayList<BarEntry> = ArrayList()

        // An emptied list still clears the bars of a chart that holds data
        if (historyList.isEmpty() && barChart.data == null) return

        var i = 0
        for (entry in historyList) {
            // If any entry fails to convert, the whole update is abandoned and the chart keeps its
            // previous bars.
            var tempCelsius = TemperatureUtil.byteArrayTemperatureToCelsius(entry.temperature) ?: return
            // Commas are replaced so that toFloat can parse the value; for example, "21,5" becomes
            // "21.5".
            tempCelsius = tempCelsius.replace(",", ".")
            var temp = tempCelsius
            when (selectedMeasurement) {
                "C" -> temp = tempCelsius
                "F" -> temp = TemperatureUtil.celsiusToFahrenheit(tempCelsius)
                "K" -> temp = TemperatureUtil.celsiusToKelvin(tempCelsius)
            }
            // The x value is the list index, so after the descending sort bar 0 is the newest
            // reading.
            entries.add(BarEntry(i.toFloat(), temp.toFloat()))
            i++
        }

        var barDataSet : BarDataSet
        // When data already exists, the existing dataset has its values swapped in place.
        // Otherwise a BarData is built and attached once.
        if (barChart.data != null && barChart.data.dataSetCount > 0) {
            barDataSet = barChart.data.getDataSetByIndex(0) as BarDataSet
            barDataSet.values = entries
        } else {
            barDataSet = BarDataSet(entries, "Temperature")
            val dataSets: ArrayList<IBarDataSet> = ArrayList()
            dataSets.add(barDataSet)

            val data = BarData(dataSets)
            data.setValueTextSize(10f)
            data.barWidth = 0.9f
            barChart.data = data
        }

        // Both the data and the chart are notified, and the chart is then invalidated so it
        // redraws with the new bounds.
        barChart.data.notifyDataChanged();
        barChart.notifyDataSetChanged();
        barChart.invalidate();
    }
}
