/*
 * Puts one table on the AWT clipboard as both HTML and plain text, so a target application can
 * take whichever form it handles. HTML is listed first, marking it as the preferred flavor.
 */
package com.bradania.respond.desktop

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

internal class TableTransfer(
    private val text: String,
    private val html: String
) : Transferable {
    private val htmlFlavor = DataFlavor("text/html;class=java.lang.String")
    override fun getTransferDataFlavors() = arrayOf(htmlFlavor, DataFlavor.stringFlavor)
    /**
     * Checks against the same array returned above, so exactly those two flavors are accepted.
     */
    override fun isDataFlavorSupported(flavor: DataFlavor) = transferDataFlavors.any { it == flavor }
    /**
     * Any other flavor throws UnsupportedFlavorException, which is the failure a Transferable
     * reports to its caller.
     */
    override fun getTransferData(flavor: DataFlavor): Any = when (flavor) {
        htmlFlavor -> html
        DataFlavor.stringFlavor -> text
        else -> throw UnsupportedFlavorException(flavor)
    }
}
