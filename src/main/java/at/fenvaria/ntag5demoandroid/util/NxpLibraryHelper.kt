package at.fenvaria.ntag5demoandroid.util

import at.fenvaria.ntag5demoandroid.MainActivity
import com.nxp.nfclib.NxpNfcLib
import com.nxp.nfclib.icode.INTAG5
import java.nio.ByteBuffer

object NxpLibraryHelper {
    /** Null until MainActivity registered with the library, and on a device without NFC. */
    var library: NxpNfcLib? = null

    /** @throws com.nxp.nfclib.exceptions.NfcServiceUnavailableException when the device has no NFC */
    fun initLibrary(activity: MainActivity) {
        library = null
        NxpNfcLib.getInstance().registerActivity(activity, activity.packageKey)
        library = NxpNfcLib.getInstance()
    }

    /** Block 0 holds the next free block number, big-endian. */
    fun readBlockCounterNTAG5(tag: INTAG5): Int = ByteBuffer.wrap(tag.readSingleBlock(2, 0)).int

    /** The IC manufacturer of an ISO/IEC 7816-6 manufacturer code. */
    fun getManufacturerByCode(code: Byte?): String =
        MANUFACTURERS.getOrNull((code ?: 0).toInt() and 0xFF) ?: "Unknown manufacturer"

    private val MANUFACTURERS = listOf(
        null, "Motorola", "STMicroelectronics", "Hitachi", "NXP Semiconductors", "Infineon Technologies",
        "Cylink", "Texas Instruments", "Fujitsu", "Matsushita Electronics", "NEC", "Oki Electric Industry",
        "Toshiba", "Mitsubishi Electric", "Samsung Electronics", "Hynix", "LG Semiconductors",
        "Emosyn-EM Microelectronics", "INSIDE Technology", "ORGA Kartensysteme", "Sharp", "Atmel",
        "EM Microelectronic-Marin", "KSW Microtec", "ZMD", "Xicor", "Sony", "Malaysia Microelectronic Solutions",
        "Emosyn", "Shanghai Fudan Microelectronics", "Magellan Technology", "Melexis", "Renesas Technology",
        "TAGSYS", "Transcore", "Shanghai Belling", "Masktech", "Innovision Research and Technology",
        "Hitachi ULSI Systems", "Yubico", "Ricoh", "ASK", "Unicore Microsystems", "Dallas Semiconductor/Maxim",
        "Impinj", "RightPlug Alliance", "Broadcom", "MStar Semiconductor", "BeeDar Technology", "RFIDsec",
        "Schweizer Electronic", "AMIC Technology", "Mikron", "Fraunhofer IPMS", "IDS Microchip", "Kovio",
        "HMT Microelectronic", "Silicon Craft Technology", "Advanced Film Device", "Nitecrest", "Verayo",
        "HID Global", "Productivity Engineering", "Austriamicrosystems", "Gemalto", "Renesas Electronics",
        "3Alogics", "Top TroniQ Asia", "Gentag"
    )
}
