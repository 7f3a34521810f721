/*
 * Main screen of a demo that drives a tag over NFC through the NXP library, with three demo modes
 * selected by selectedMode. Each tag intent arriving in onNewIntent is either handed to the active
 * lm75b fragment or passed to checkIntent. checkIntent starts a self-rescheduling sendTask on the
 * main-thread handler, and each tick calls executeLoop, which runs one step of the GPIO, link or
 * card routine. Button handlers never talk to the tag directly. They only set flags such as
 * writeNext, writeBrightness, readLogo and writeLogo, which the next loop tick acts on. The loop
 * stops when a step throws or returns false.
 */
package at.fenvaria.ntag5demoandroid

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import at.fenvaria.ntag5demoandroid.ui.link.LinkFragment
import at.fenvaria.ntag5demoandroid.ui.link.LinkGyroFragment
import at.fenvaria.ntag5demoandroid.ui.link.LinkImageFragment
import at.fenvaria.ntag5demoandroid.ui.link.LinkSettingsFragment
import at.fenvaria.ntag5demoandroid.ui.lm75b.ContinuousReadFragment
import at.fenvaria.ntag5demoandroid.ui.lm75b.HistoryFragment
import at.fenvaria.ntag5demoandroid.ui.lm75b.ReadWriteFragment
import at.fenvaria.ntag5demoandroid.ui.lm75b.SettingsFragment
import at.fenvaria.ntag5demoandroid.ui.showcard.CardFragment
import at.fenvaria.ntag5demoandroid.ui.switch_card.GpioFragment
import at.fenvaria.ntag5demoandroid.ui.switch_card.SwitchActionButtonFragment
import at.fenvaria.ntag5demoandroid.ui.switch_card.SwitchLEDFragment
import at.fenvaria.ntag5demoandroid.ui.switch_card.SwitchSettingsFragment
import at.fenvaria.ntag5demoandroid.util.NxpLibraryHelper
import at.fenvaria.ntag5demoandroid.util.Utils

import com.google.android.material.navigation.NavigationView
import com.nxp.nfclib.CardType
import com.nxp.nfclib.NxpNfcLib
import com.nxp.nfclib.exceptions.NfcServiceUnavailableException
import com.nxp.nfclib.icode.ICodeFactory
import com.nxp.nfclib.icode.INTAG5
import com.nxp.nfclib.utils.Utilities

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.DecimalFormat
import java.util.Arrays

/**
 * All fields are read and written only from UI callbacks and from Runnables posted to the
 * main-looper handler, so the flags below are never touched from two threads at once.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    private var mTextMessage: TextView? = null
    var cardType: CardType? = null
    private var libInstance: NxpNfcLib? = null
    val TAG = javaClass.simpleName
    /**
     * Cleared when the library init in onCreate throws NfcServiceUnavailableException.
     */
    var isNFCDevice  = true
    var nfcTag: Tag? = null



    /**
     * Must be assigned before the first NFC intent arrives, because onNewIntent reads it to pick a
     * handler.
     */
    lateinit var activeFragment : Fragment
    var gpioFragment : GpioFragment? = null
    var switchSettingsFragment : SwitchSettingsFragment? = null
    var switchLEDFragment : SwitchLEDFragment? = null
    var switchActionButtonFragment : SwitchActionButtonFragment? = null
    var cardFragment : CardFragment? = null
    var linkFragment : LinkFragment? = null
    var linkImageFragment: LinkImageFragment? = null
    var linkGyroFragment: LinkGyroFragment? = null
    var linkSettingsFragment: LinkSettingsFragment? = null

    /**
     * The link routines write a memory address with the no-stop variant and then read with the
     * stop variant. A data write sends address and payload in one frame with the stop variant.
     */
    private val I2C_ADRESS_WITH_STOP_CONDITION = 0x52.toByte()
    private val I2C_ADRESS_WITHOUT_STOP_CONDITION = 0xD2.toByte()


    /**
     * Delays in milliseconds between sendTask runs. Transfers switch delay to FAST_LOOP_SPEED, and
     * the plain sensor branch restores NORMAL_LOOP_SPEED.
     */
    private val NORMAL_LOOP_SPEED = 48
    private val FAST_LOOP_SPEED = 5
    private var delay = 30


    /**
     * First byte of the frame stored in tag memory. readLogo rejects any memory whose byte 0
     * differs.
     */
    private val TAG_LOGO = 0xA7.toByte()
    private val CAMERA_REQUEST = 1888
    private val REQUEST_ACCESS_CAMERA = 155
    private val MY_CAMERA_PERMISSION_CODE = 100

    var nfcUID:  ByteArray? = null
    /**
     * Set true elsewhere. Consumed by executeLoopLink only while LinkSettingsFragment is active,
     * and cleared by changeHarvestingMode.
     */
    var changeHarvestingMode = false

    var adapter: NfcAdapter? = null
    var pendingIntent: PendingIntent? = null

    lateinit var mFilters: Array<IntentFilter>
    lateinit var  mTechLists: Array<Array<String>>
    /**
     * Four bytes written to the 0xA5 configuration by executeLoopGpio. Only byte 2 varies: 0,
     * 0x54, 0xA8 or 0xFF.
     */
    lateinit var ledBrigthness: ByteArray
    /**
     * Uses the main looper, so loopTask, sendTask and every tag call they make run on the UI
     * thread between view updates.
     */
    var handler = Handler(Looper.getMainLooper())

    /**
     * One-shot request flags. The UI sets them and the loop clears them after acting. Each begin*
     * flag makes the next transfer step reset its counters and read or build the header first.
     */
    var writeBrightness = false
    private var beginOfRead = false
    private var readLogo = false
    private var beginOfWrite = false
    private var writeLogo = false
    private var writeNext = false
    /**
     * True while loopTask is cycling brightness. ledPwdClicked tests it so that repeated taps do
     * not post the task twice.
     */
    private var loopInProgress = false



    // tech data
    private val numberOfBytes = 0x30 // 48
    /**
     * Transfer progress counters, advanced by one chunk per loop tick. sectorNumber selects the
     * 48-byte chunk, and bytesWritten or receivedBytes count payload bytes.
     */
    private var bytesWritten = 0
    private var receivedBytes = 0
    private var sectorNumber = 0


    /**
     * Holds the full frame being written (tag, length, image) or the image being read, depending
     * on which transfer ran last.
     */
    lateinit var logoData: ByteArray
    private var logoBytes = 4974
    // the tag memory is addressed with 16 bits and the logo follows a 5 byte header
    private val MAX_LOGO_BYTES = 0x10000 - 5
    private val doubleFormatter = DecimalFormat("#.##")

    var packageKey = ""
    var loopTask: Runnable? = null
    var writeData: Runnable? = null
    var readData: Runnable? = null
    var sendTask: Runnable? = null
    private var counter = 0
    private var tagStatus: TextView? = null
    private var ledSetting : ledMode? = null
    /**
     * Period of the brightness cycle in loopTask, exposed through delayValue.
     */
    private var delayInMilliseconds = 250

    /**
     * Chooses which per-tick routine executeLoop calls. Defaults to SWITCH.
     */
    var selectedMode = DEMO_MODE.SWITCH

    // enums
    enum class ledMode{
        ON,
        PWD,
        OFF
    }

    enum class DEMO_MODE{
        SWITCH,
        CARD,
        LINK
    }

    private var energyHarvesting: RadioGroup? = null
    var logoToWrite: ByteArray? = null
    var selectedEnergyHarvestingMode = R.id.voltage_2_4
    /**
     * Lowered while readHarvestingMode clicks radio buttons programmatically, and raised again
     * afterwards.
     */
    var energyHarvestingCheckChangeListener = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each (top-level) screen should be considered as a top level destination
        appBarConfiguration = AppBarConfiguration(
                setOf(
                        R.id.nav_lm75b, R.id.nav_switch, R.id.nav_link, R.id.nav_showcard
                ), drawerLayout
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // If the library cannot start, the activity stays usable and only shows a toast.
        // libInstance is still taken from the helper, and later tag handling in checkIntent
        // catches the resulting exception.
        try {
            NxpLibraryHelper.initLibrary(this)
        } catch (e: NfcServiceUnavailableException) {
            Log.d(TAG, "Device does not support NFC: " + e.message)
            isNFCDevice = false;
            Toast.makeText(this,getString(R.string.no_nfc_device) , Toast.LENGTH_LONG).show()
        }

        libInstance = NxpLibraryHelper.library
        setupNFC()


        // cycles the LED brightness through four levels
        loopTask = Runnable {
            val number = counter % 4
            counter++
            handler.postDelayed(loopTask!!, delayInMilliseconds.toLong())
            when(number){
                0 -> { ledBrigthness = byteArrayOf(0, 0, 0, 0)
                    switchLEDFragment?.lightBulbFill?.alpha = 0f}
                1 -> { ledBrigthness = byteArrayOf(0, 0, 0x54, 0)
                    switchLEDFragment?.lightBulbFill?.alpha = 0.33f}
                2 -> { ledBrigthness = byteArrayOf(0, 0, 0xA8.toByte(), 0)
                    switchLEDFragment?.lightBulbFill?.alpha = 0.66f}
                3 -> { ledBrigthness = byteArrayOf(0, 0, 0xFF.toByte(), 0)
                    switchLEDFragment?.lightBulbFill?.alpha = 1f}
            }
            writeBrightness = true
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onNewIntent(intent: Intent?) {
        Log.d(TAG,"New Intent")

        // Only the three NFC discovery actions are handled here. Any other intent falls straight
        // through to the superclass.
        if (intent != null && (intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED || intent
                        .action == NfcAdapter.ACTION_TAG_DISCOVERED || intent
                        .action == NfcAdapter.ACTION_TECH_DISCOVERED)) {
            Log.d(TAG,"NFC INTENT")
            // The lm75b screens process the intent themselves. Every other screen starts the
            // shared polling loop in checkIntent.
            when (activeFragment) {
                is ContinuousReadFragment -> { (activeFragment as ContinuousReadFragment).processIntent(intent)
                }
                is ReadWriteFragment -> { (activeFragment as ReadWriteFragment).processIntent(intent)
                }
                is HistoryFragment -> { (activeFragment as HistoryFragment).processIntent(intent)
                }
                is SettingsFragment -> { (activeFragment as SettingsFragment).processIntent(intent)
                }
                is GpioFragment -> { checkIntent(intent)
                }
                is SwitchActionButtonFragment -> { checkIntent(intent)
                }
                is SwitchLEDFragment -> { switchLEDFragment!!.lightBulbFill!!.visibility = View.VISIBLE
                    // Shows the bulb before polling begins so that its alpha from the brightness
                    // cycle is visible.
                    checkIntent(intent)
                }
                is LinkGyroFragment -> { checkIntent(intent)
                }
                is LinkImageFragment -> { if (logoToWrite == null) readLogo = true
                    checkIntent(intent)}
                is LinkSettingsFragment -> { checkIntent(intent)
                }
                is CardFragment -> { checkIntent(intent)
                }
            }
        }
        super.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Both the gallery pick and the camera capture from photoButtonClicked return under
            // CAMERA_REQUEST. A capture may deliver a Bitmap under the "data" extra, otherwise the
            // image is decoded from the returned URI. ImageDecoder is used on API 28 and later.
            if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
                val extras = data!!.extras
                var bitmap =  if(extras != null && extras["data"] != null ) extras["data"] as Bitmap
                else {
                    val photoUri = data.data
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.contentResolver, photoUri!!))
                    else
                        MediaStore.Images.Media.getBitmap(this.contentResolver, photoUri)
                }
                // The image is resized and re-encoded as JPEG at quality 75 before storage, so the
                // bytes later written to the tag are this JPEG and not the original file.
                bitmap = Utils.resize(bitmap)!!
                val bos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos)
                val bArray = bos.toByteArray()
                setPhoto(bArray)
                linkImageFragment!!.uploadButton!!.visibility = View.VISIBLE
            }
        }
        catch (e: Exception){
                Log.e("IMAGE",e.message, e)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** Check the Intent and connect to the tag */
    private fun checkIntent(intent: Intent){
        Log.i("NFC", "Discovered tag")
        updateView()
        cardType = CardType.UnknownCard
        try {
            cardType = libInstance!!.getCardType(intent)
            Log.i("NFC", "Tag: " + cardType!!.tagName)
            val inTag5 = ICodeFactory.getInstance().getNTAG5(libInstance!!.customModules)
            nfcUID = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)
            nfcTag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            beginOfRead = true
            sendTask = Runnable {
                // Execute the loop
                if (executeLoop(inTag5)) { // Schedule the next repetition.
                    handler.postDelayed(sendTask!!, delay.toLong())
                }
                else{
                    handler.removeCallbacks(sendTask!!)
                }
            }
            handler.postDelayed(sendTask!!, delay.toLong())
        }
        catch (e: Exception) {
            Log.e(javaClass.simpleName, e.message, e)
        }
    }

    private fun setupNFC() {
        adapter = NfcAdapter.getDefaultAdapter(this)
        // FLAG_ACTIVITY_SINGLE_TOP makes tag intents reach onNewIntent of this instance instead of
        // creating a new activity.
        pendingIntent = PendingIntent.getActivity(this, 0, Intent(this,
                javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)
        val ndef = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        try {
            // The wildcard MIME type lets the NDEF filter match any NDEF payload.
            ndef.addDataType("*/*")
        }
        catch (e: IntentFilter.MalformedMimeTypeException) {
            throw RuntimeException("fail", e)
        }
        mFilters = arrayOf(ndef, IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED))
        // Tag technologies NFC-V, NFC-F, NFC-A and NFC-B are all listed in one entry.
        mTechLists = arrayOf(arrayOf<String>(NfcV::class.java.name, NfcF::class.java
                .name, NfcA::class.java.name, NfcB::class.java.name))
    }

    private fun updateView(){
        if (linkImageFragment != null) linkImageFragment!!.progressBar!!.progress = 0
    }

    /** Writes the Logo to the NTAG 5
     * @return if the operation is completed (progress == 100) */
    private fun writeLogo(inTag5: INTAG5): Boolean{
        Log.i("NFC", "start write")
        val layout = linkImageFragment!!.dataTransferLayout!!
        layout.visibility = View.VISIBLE

        val dataStatus = linkImageFragment!!.dataTransferStatus!!
        dataStatus.setText(R.string.writing_data)
        val image = linkImageFragment!!.imageView!!
        image.alpha = 0.5f

        val startTime = System.currentTimeMillis()
        var arrayToWrite: ByteArray
        val data = ByteArrayOutputStream()
        if(beginOfWrite){
            delay = FAST_LOOP_SPEED
            beginOfWrite = false
            // without a selected image the NXP logo is written
            val logo = if (logoToWrite != null) logoToWrite!! else {
                val inStream = resources.openRawResource(R.raw.nxp_gray)
                Utils.convertStreamToByteArray(inStream)
            }
             // data to write
            data.write(byteArrayOf(TAG_LOGO))

            //TLV len
            val len = ByteBuffer.allocate(Integer.BYTES).putInt(logo.size).array()
            data.write(len)
            data.write(logo)
            val array = data.toByteArray()
            logoData = array
            logoBytes = array.size
            Log.i("NFC", "LOGO LENGTH: $logoBytes")
            sectorNumber = 0
            bytesWritten = 0
        }
        // The tag address is the chunk offset, sent high byte first ahead of the payload. Sector 2
        // gives address 96 (0x0060), so the prefix bytes are 0x00 and 0x60.
        val mem = numberOfBytes * sectorNumber
        val addressLow = (mem and 0xFF).toByte()

        val addressHigh = (mem shr 8 and 0xFF).toByte()
        // the last chunk only holds the remaining bytes
        arrayToWrite = if (sectorNumber ==  logoData.size/numberOfBytes){
            ByteArray(logoData.size-bytesWritten+2)
        }
        else {
            ByteArray(numberOfBytes+2)
        }
        arrayToWrite[0] = addressHigh
        arrayToWrite[1] = addressLow

        System.arraycopy(logoData,sectorNumber*numberOfBytes,arrayToWrite,2,arrayToWrite.size-2)
        bytesWritten += arrayToWrite.size-2
        // The length argument is the array size minus one, so a full chunk of 50 bytes passes 49.
        inTag5.writeI2C(0x02, I2C_ADRESS_WITH_STOP_CONDITION, (arrayToWrite.size-1).toByte(),
                arrayToWrite)

        // Integer truncation keeps the percentage below 100 until every byte is written. For
        // example, 4944 of 4974 gives 99.
        val percentage = ((bytesWritten.toDouble() / logoData.size.toDouble()) * 100.0).toInt()
        Log.i("NFC", "Memory written: " + arrayToWrite.size + " bytes in hex: " + Utils.byteArrayToHex(arrayToWrite))
        Log.i("NFC","Logo percentage: $percentage\tWritten: $bytesWritten bytes from: ${logoData.size}")


        val endTime = System.currentTimeMillis()
        val diff = endTime - startTime
        // 20 ms is added to the measured time before computing speed. A 50-byte chunk taking 10 ms
        // counts as 30 ms, giving 50*8*(1000/30)/1000 ≈ 13.33 kbit/s.
        val timeInMs = diff + 20
        val kbitPerS = (arrayToWrite.size*8*(1_000/timeInMs.toDouble()))/1000
        val formattedDouble = doubleFormatter.format(kbitPerS)
        Log.i("NFC", "Speed : $formattedDouble kbit/s Time: $diff")
        linkImageFragment!!.dataSpeed!!.text = "$formattedDouble kbit/s"
        linkImageFragment!!.progressBar!!.progress = percentage
        sectorNumber++
        return percentage == 100
    }

    /**
     * Runs one step for the link mode, in priority order: pending logo write, then pending logo
     * read, then a harvesting-mode change when the settings screen is active, otherwise a sensor
     * read. It always returns true. Tag failures arrive as exceptions that executeLoop turns into
     * a stop.
     */
    private fun executeLoopLink(inTag5: INTAG5) : Boolean {
        if(linkImageFragment != null) {
            if (activeFragment is LinkImageFragment)
                linkImageFragment?.showReadButton(true)
        }
        when {
            writeLogo -> {
                // Chunks continue on later ticks until writeLogo returns true. Clearing
                // logoToWrite afterwards means a following write without a new selection uses the
                // raw resource.
                if(writeLogo(inTag5)){
                    Toast.makeText(this, "LOGO WRITTEN!",Toast.LENGTH_SHORT).show()
                    writeLogo = false
                    logoToWrite = null
                    linkImageFragment!!.dataSpeed!!.text = "0 kbit/s"
                    linkImageFragment!!.dataTransferLayout!!.visibility = View.INVISIBLE
                    linkImageFragment!!.imageView!!.alpha = 1f
                    linkImageFragment!!.uploadButton!!.visibility = View.GONE
                    linkImageFragment!!.deleteButton!!.visibility = View.GONE
                    linkImageFragment!!.logoButton!!.visibility = View.VISIBLE
                    linkImageFragment!!.photoButton!!.visibility = View.VISIBLE
                }
            }
            readLogo -> {
                // If the header check fails, readLogo clears its own flag and returns false, so
                // the next tick falls through to the sensor branch.
                if(readLogo(inTag5)){
                    val bitmap = BitmapFactory.decodeByteArray(logoData, 0, logoData.size)
                    // save logo
                    logoToWrite = logoData
                    linkImageFragment!!.imageView!!.setImageBitmap(bitmap)
                    readLogo = false
                    linkImageFragment!!.dataSpeed!!.text = "0 kbit/s"
                    linkImageFragment!!.dataTransferLayout!!.visibility = View.INVISIBLE
                }
            }
            changeHarvestingMode && (activeFragment is LinkSettingsFragment) -> {
                changeHarvestingMode(inTag5)
            }
            else ->{
                // Restores the slower polling rate after any fast transfer has finished.
                delay = NORMAL_LOOP_SPEED
                readSensor(inTag5)
                if(activeFragment is LinkSettingsFragment) readHarvestingMode(inTag5)
            }
        }
        return true
    }

    /** Change the energy Harvesting Mode */
    private fun changeHarvestingMode(inTag5: INTAG5) {
        // Maps the selected radio id to the value written as the first byte. Any id other than the
        // three voltages writes 0, including voltage_off.
        val value = when(selectedEnergyHarvestingMode){
            R.id.voltage_1_8 -> 1
            R.id.voltage_2_4 -> 3
            R.id.voltage_3 -> 5
            else -> 0
        }
        val bytes = byteArrayOf(value.toByte(),0,0,0)
        // 0x3D ED configuration
        inTag5.writeConfiguration(0x02, 0x3D,bytes)
        Log.i("NFC", "Energy Harvesting changed to:\t$value")
        // The flag is cleared before the reset write, so the change is not repeated even if the
        // reset call throws.
        changeHarvestingMode = false

        // reset system
        inTag5.writeConfiguration(0x02, 0xAA.toByte(), byteArrayOf(0xE7.toByte(), 0, 0, 0))
        Log.i("NFC", "System Reset!")
    }

    /** Read the Energy Harvesting Mode */
    private fun readHarvestingMode(inTag5: INTAG5) {
        // 0x3D ED configuration
        val edConfig = inTag5.readConfiguration(0x02, 0x3D,1.toByte())[0].toInt()
        energyHarvestingCheckChangeListener = false
        selectedEnergyHarvestingMode = when (edConfig) {
            1 -> {
                linkSettingsFragment!!.voltage_1_8!!.performClick()
                R.id.voltage_1_8
            }
            3 -> {
                linkSettingsFragment!!.voltage_2_4!!.performClick()
                R.id.voltage_2_4
            }
            5 -> {
                linkSettingsFragment!!.voltage_3!!.performClick()
                R.id.voltage_3
            }
            else -> {
                linkSettingsFragment!!.voltage_off!!.performClick()
                R.id.voltage_off
            }
        }
        energyHarvestingCheckChangeListener = true
        Log.i("NFC", "Energy Harvesting config is set to:\t$edConfig")
    }

    /**
     * The setup write is sent once per tap, on the first call after beginOfRead. Each call then
     * requests a read into SRAM and fetches 6 bytes. Bytes 1 and 3 are signed axis values scaled
     * by 180/130 and clamped to ±90. Example: 65 gives 90, and -100 gives -138, clamped to -90.
     * The returned value is always true.
     */
    private fun readSensor(inTag5: INTAG5): Boolean{
        if(beginOfRead){
                inTag5.writeI2C(0x02, 0x1e, 1.toByte(), byteArrayOf(0x2A, 0x01))
            beginOfRead = false
        }

        inTag5.writeI2C(0x02, 0x9E.toByte(), 0, byteArrayOf(0))
        inTag5.readI2C(0x02, 0x1E, 0x12)
        val systemConfig = inTag5.readSRAM(0x02, 0, 0x06)

        var x = ((systemConfig[1]/130.toDouble())*180).toInt()
        var y = ((systemConfig[3]/130.toDouble())*180).toInt()
        val z = systemConfig[5]
        if(x > 90) x = 90 else if (x < -90) x = -90
        if(y > 90) y = 90 else if (y < -90) y = -90

        linkGyroFragment!!.coordinateX!!.text = x.toString()
        linkGyroFragment!!.coordinateY!!.text = y.toString()
        // get position
        val coordinateX = (x/90.toFloat() * 100).toInt()
        val coordinateY = (y/90.toFloat() * 100).toInt()
        linkGyroFragment!!.xyView!!.setValue(coordinateX, coordinateY)
        Log.i("NFC", "bytes:\t" + Utils.byteArrayToHex(systemConfig))
        return true
    }

    /**
     * On the first call after beginOfRead it reads the 5-byte header from address 0, checks the
     * tag byte and takes the length from bytes 1–4. Lengths outside 1..MAX_LOGO_BYTES are
     * rejected. Each later call reads one 48-byte chunk, and true is returned once every byte has
     * been received.
     */
    private fun readLogo(inTag5: INTAG5): Boolean{


        val dataStatus = linkImageFragment!!.dataTransferLayout!!
        dataStatus.visibility = View.VISIBLE

        val dataStatusText = linkImageFragment!!.dataTransferStatus!!
        dataStatusText.setText(R.string.reading_data)

        val startTime = System.currentTimeMillis()

        if(beginOfRead){
            // read first 5 Bytes for tag and length
            delay = FAST_LOOP_SPEED
            // Writing a 2-byte zero address without stop positions the read at the frame start,
            // and then 5 bytes are read with stop.
            inTag5.writeI2C(0x02, I2C_ADRESS_WITHOUT_STOP_CONDITION, 1.toByte(), ByteArray(2))
            inTag5.readI2C(0x02, I2C_ADRESS_WITH_STOP_CONDITION, 0x05.toByte())
            val header = inTag5.readSRAM(0x02, 0, 2)
            if(header[0] != TAG_LOGO){
                Log.e("NFC","NO LOGO FOUND!")
                Toast.makeText(this, "NO LOGO FOUND!",Toast.LENGTH_SHORT).show()
                readLogo = false
                return false
            }
            val bb = ByteBuffer.wrap(Arrays.copyOfRange(header,1,5))
            // logo length in Byte
            logoBytes = bb.int
            Log.i("NFC", "LOGO LENGTH: $logoBytes")
            // A failed check clears readLogo and returns false without changing logoData, so the
            // previous image stays in place.
            if(logoBytes <= 0 || logoBytes > MAX_LOGO_BYTES){
                Log.e("NFC","INVALID LOGO LENGTH: $logoBytes")
                Toast.makeText(this, "NO LOGO FOUND!",Toast.LENGTH_SHORT).show()
                readLogo = false
                return false
            }
            // The size is shown in whole kbit by integer division: 4969 bytes gives 39 kbit.
            linkImageFragment!!.dataSize!!.text = "${(logoBytes*8)/1000} kbit"
            logoData = ByteArray(logoBytes)
            sectorNumber = 0
            beginOfRead = false
            receivedBytes = 0
        }
        // add offset
        val memory = ByteArray(2)
        // The offset skips the 5 header bytes, so sector 0 starts at address 5 and sector 1 starts
        // at address 53.
        val mem = (numberOfBytes * sectorNumber) + 5
        // first write to I2C the address on which to read
        memory[0] = ((mem shr 8) and 0xFF).toByte()
        memory[1] = (mem and 0xFF).toByte()
        inTag5.writeI2C(0x02, I2C_ADRESS_WITHOUT_STOP_CONDITION, 1.toByte(), memory)
        // The read length is passed as count minus one (47), and readSRAM is asked for
        // numberOfBytes/4, that is 12.
        inTag5.readI2C(0x02, I2C_ADRESS_WITH_STOP_CONDITION, (numberOfBytes - 1).toByte())

        var buffer = inTag5.readSRAM(0x02, 0, (numberOfBytes/4).toByte())

        // check if this is the final cycle.
        if (sectorNumber ==  logoData.size/numberOfBytes){
            val array = ByteArray(logoBytes-receivedBytes)
            System.arraycopy(buffer,0,array,0,logoBytes-receivedBytes)
            buffer = array
        }
        // get data and save them
        receivedBytes += buffer.size
        System.arraycopy(buffer,0,logoData,sectorNumber*numberOfBytes,buffer.size)
        val percentage = ((receivedBytes.toDouble() / logoData.size.toDouble()) * 100.0).toInt()
        Log.i("NFC", "Address: 0x" + Utils.byteArrayToHex(memory) + "\tMemory received: " + buffer.size + " bytes in hex: " + Utils.byteArrayToHex(buffer))
        Log.i("NFC", "Logo percentage: $percentage\tReceived: $receivedBytes bytes from: ${logoData.size}")


        linkImageFragment!!.progressBar!!.progress = percentage
        val endTime = System.currentTimeMillis()
        val diff = endTime - startTime
        val timeInMs = diff + 20
        val kbitPerS = (buffer.size*8*(1_000/timeInMs.toDouble()))/1000
        val formattedDouble = doubleFormatter.format(kbitPerS)
        Log.i("NFC", "Speed : $formattedDouble kbit/s Time: $diff")
        linkImageFragment!!.dataSpeed!!.text = "$formattedDouble kbit/s"
        sectorNumber++
        return percentage == 100
    }


    /** Writes pending LED settings and reads the status register */
    private fun executeLoopGpio(inTag5: INTAG5): Boolean {
        // writeNext writes the LED mode chosen by the last LED button once. writeBrightness then
        // sends the current brightness bytes. Both writes happen before the status read in the
        // same tick.
        if(writeNext){
            writeNext = false
            when {
                ledSetting == ledMode.OFF -> {
                    inTag5.writeConfiguration(0x02, 0xA3.toByte(), byteArrayOf(0x04, 0, 0, 0))
                    Log.i("NFC", "Led OFF setting written")
                }
                ledSetting == ledMode.ON -> {
                    inTag5.writeConfiguration(0x02, 0xA3.toByte(), byteArrayOf(0x84.toByte(), 0, 0, 0))
                    Log.i("NFC", "Led On setting written")
                }
                ledSetting == ledMode.PWD -> {
                    inTag5.writeConfiguration(0x02, 0xA3.toByte(), byteArrayOf(0x06, 0x04, 0, 0))
                    Log.i("NFC", "Led PWD setting written")
                }
            }
        }
        if(writeBrightness){
            inTag5.writeConfiguration(0x02, 0xA5.toByte(), ledBrigthness)
            writeBrightness = false
        }

        // read the operating status from the sensor
        val bytes = inTag5.readConfiguration(0x02, 0xA0.toByte(), 0x01.toByte())
        Log.i("NFC", "bytes received: " + bytes.size + " bytes in hex: " + Utils.byteArrayToHex(bytes))
        if(bytes.isEmpty()) return false
        checkA0Register(bytes)
        return true
    }

    /** Runs one loop step for the selected demo mode
     * @return if the loop should be continued */
    private fun executeLoop(inTag5: INTAG5) : Boolean {
        var success = false
        try{
            when (selectedMode) {
                DEMO_MODE.SWITCH -> {
                    tagStatus = findViewById(R.id.tagStatusSwitch)
                    success = executeLoopGpio(inTag5)
                }
                DEMO_MODE.LINK -> {
                    tagStatus = findViewById(R.id.tagStatusLink)
                    success = executeLoopLink(inTag5)
                }
                DEMO_MODE.CARD -> {
                    tagStatus = findViewById(R.id.tagStatusCard)
                    success = executeLoopCard(inTag5)
                }
            }
        }
        catch (e: Exception){
            Log.i("NFC", "Stop loop because of exception: " + e.message)
            tagStatus?.text = "polling"
            readLogo = false
            writeLogo = false
            setActionButtonPressed(false)
            when {
                linkImageFragment != null -> {
                    linkImageFragment?.dataSpeed?.text = "0 kbit/s"
                    linkImageFragment?.showReadButton(false)
                }
                cardFragment != null && activeFragment is CardFragment -> {
                    cardFragment?.clearText()
                }
            }
            return false
        }
        // Set even when the step returned false, as for an empty GPIO status read.
        tagStatus!!.text = "activated"
        return success
    }

    /**
     * The status read acts as a presence check. If it throws, the card text is cleared and the
     * exception is rethrown so executeLoop stops the loop.
     */
    private fun executeLoopCard(inTag5: INTAG5): Boolean {
        try {
            // read the operating status from the sensor, this is an arbitrary read request, so it should not fail
            inTag5.readConfiguration(0x02, 0xA0.toByte(), 0x01.toByte())

            // The manufacturer lookup uses the second-to-last byte of the UID array taken from the
            // intent.
            val manufacturerSignum = nfcUID?.get(nfcUID!!.size - 2)
            cardFragment!!.manufacturerTextView!!.text = NxpLibraryHelper.getManufacturerByCode(manufacturerSignum)
            Log.d("TAG", "Description${cardType!!.description}")
            Log.d("TAG", "TAG from intent: ${nfcTag?.toString() }")
            cardFragment!!.uidTextView!!.text = Utilities.dumpBytes(nfcUID)

            return true
        } catch (e: Exception) {
            cardFragment?.clearText()
            throw e
        }
    }

    /**
     * Only bit 3 of byte 1 is examined. A value of 0 there counts as pressed, so 0x08 means
     * released and 0x00 means pressed.
     */
    private fun checkA0Register(a0: ByteArray) {
        // check Action Button settings
        if(a0.size > 1){
            val cfg0 = a0[1]
            // INV
            val ab_inv = (cfg0.toInt() and 0x08) shr 3
            val pressed =  ab_inv == 0
            setActionButtonPressed(pressed)
            Log.i("NFC","Action Button pressed is: $pressed")
        }

    }

    /**
     * Has an effect only while the action-button screen is shown. Otherwise the call does nothing.
     */
    fun setActionButtonPressed(pressed: Boolean){
        if(activeFragment is SwitchActionButtonFragment){
            if(pressed) switchActionButtonFragment!!.lightBulbFill?.visibility = View.VISIBLE
            else switchActionButtonFragment!!.lightBulbFill?.visibility = View.INVISIBLE
        }
    }


    //handle image button press
    fun linkReadButtonClicked(view: View){
        if(linkImageFragment != null){
            linkImageFragment!!.imageView?.setImageDrawable(null)
            if (linkImageFragment != null)
                linkImageFragment!!.uploadButton?.let { it.visibility = View.GONE }
        }
        readLogo = true
        beginOfRead = true
    }

    /**
     * Offers gallery pick and camera capture in one chooser. Either result is handled in
     * onActivityResult under CAMERA_REQUEST.
     */
    fun photoButtonClicked(view: View){
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val chooserIntent = Intent.createChooser(pickIntent, getString(R.string.select_image))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePhotoIntent))
        startActivityForResult(chooserIntent, CAMERA_REQUEST)
    }

    /**
     * Uses the same path as a chosen photo: the bytes become logoToWrite and the upload button
     * appears.
     */
    fun nxpLogoButtonClicked(view: View){
        val inputStream = resources.openRawResource(R.raw.nxp_gray)
        try {
            val buffer = Utils.convertStreamToByteArray(inputStream)
            setPhoto(buffer)
            linkImageFragment!!.uploadButton!!.visibility = View.VISIBLE
        } catch (e: IOException) {
            Log.e(TAG, "Error setting NXP Logo", e)
        }
    }

    /**
     * With logoToWrite null, a later write falls back to the raw resource inside writeLogo.
     */
    fun deleteImageButtonClicked(view: View){
        logoToWrite = null
        linkImageFragment!!.dataSize!!.text = "0 kbit"
        linkImageFragment!!.deleteButton!!.visibility = View.GONE
        linkImageFragment!!.photoButton!!.visibility = View.VISIBLE
        linkImageFragment!!.logoButton!!.visibility = View.VISIBLE
        linkImageFragment!!.uploadButton!!.visibility = View.GONE
        linkImageFragment!!.imageView!!.setImageDrawable(getDrawable(R.drawable.image_view_boarder))

    }

    /**
     * The actual transfer starts on the next loop tick, and beginOfWrite makes that tick build the
     * frame and reset the counters.
     */
    fun linkWriteButtonClicked(view: View){
        linkImageFragment!!.uploadButton!!.visibility = View.INVISIBLE
        writeLogo = true
        beginOfWrite = true
    }


    /**
     * Each fixed LED setting stops the brightness cycle first, so loopTask cannot overwrite
     * ledBrigthness afterwards. The mode and brightness are written on the next GPIO tick.
     */
    fun led33Clicked(view: View) {
        Log.i("NFC", "Led 33% clicked")
        handler.removeCallbacks(loopTask!!)
        loopInProgress = false
        writeNext = true
        ledSetting = ledMode.PWD
        ledBrigthness = byteArrayOf(0, 0, 0x54, 0)
        writeBrightness = true
        switchLEDFragment!!.lightBulbFill!!.alpha = 0.33f
        switchLEDFragment!!.lightBulbFill!!.visibility = View.VISIBLE
    }

    fun led66Clicked(view: View) {
        Log.i("NFC", "Led 66% clicked")
        handler.removeCallbacks(loopTask!!)
        loopInProgress = false
        writeNext = true
        ledSetting = ledMode.PWD
        ledBrigthness = byteArrayOf(0, 0, 0xA8.toByte(), 0)
        writeBrightness = true
        if(activeFragment is SwitchLEDFragment){
            switchLEDFragment!!.lightBulbFill!!.alpha = 0.66f
            switchLEDFragment!!.lightBulbFill!!.visibility = View.VISIBLE
        }
    }

    /**
     * Only the mode is queued here. The brightness bytes keep their last value.
     */
    fun ledOnClicked(view: View) {
        Log.i("NFC", "Led On clicked")
        handler.removeCallbacks(loopTask!!)
        loopInProgress = false
        writeNext = true
        ledSetting = ledMode.ON
        if(activeFragment is SwitchLEDFragment){
            switchLEDFragment!!.lightBulbFill!!.alpha = 1f
            switchLEDFragment!!.lightBulbFill!!.visibility = View.VISIBLE
        }
    }

    /**
     * Starts the brightness cycle immediately from level 0 unless it is already running, so
     * repeated taps do not stack a second loopTask.
     */
    fun ledPwdClicked(view: View) {
        Log.i("NFC", "")
        if(!loopInProgress){
            writeNext = true
            ledSetting = ledMode.PWD
            counter = 0
            handler.postDelayed(loopTask!!, 0)
            loopInProgress = true
        }
        if(activeFragment is SwitchLEDFragment){
            switchLEDFragment!!.lightBulbFill!!.alpha = 1f
            switchLEDFragment!!.lightBulbFill!!.visibility = View.VISIBLE
        }
    }

    fun ledOffClicked(view: View) {
        Log.i("NFC", "Led Off clicked")
        handler.removeCallbacks(loopTask!!)
        loopInProgress = false
        writeNext = true
        ledSetting = ledMode.OFF
        if(activeFragment is SwitchLEDFragment){
            switchLEDFragment!!.lightBulbFill!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Period in milliseconds of the brightness cycle, read by loopTask each time it reschedules.
     */
    var delayValue: Int
        get() = delayInMilliseconds
        set(value) { delayInMilliseconds = value }

    fun loopButtonClicked(view: View) {
        Log.i("NFC", "Led Off clicked")
    }

    /**
     * Stores the encoded image bytes as the next logo to write, shows their size in whole kbit and
     * a decoded preview, and swaps the source buttons for the delete button.
     */
    private fun setPhoto(photo: ByteArray){
        logoToWrite = photo
        linkImageFragment!!.dataSize!!.text = "${(logoToWrite!!.size*8)/1000} kbit"
        val bitmap = BitmapFactory.decodeByteArray(logoToWrite, 0, logoToWrite!!.size)
        linkImageFragment!!.imageView!!.setImageBitmap(bitmap)
        linkImageFragment!!.logoButton!!.visibility = View.GONE
        linkImageFragment!!.photoButton!!.visibility = View.GONE
        linkImageFragment!!.deleteButton!!.visibility = View.VISIBLE
    }
}
