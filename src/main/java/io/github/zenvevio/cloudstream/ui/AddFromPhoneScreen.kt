/*
 * Shows the screen that lets a phone on the same network send add-on or repository links to the
 * TV, and lets the user approve each one. While the screen is in composition, a disposable effect
 * keeps PhoneLink's server running. The screen draws a QR code of PhoneLink.qrUrl, plus the
 * address and code for typing by hand. It then lists PhoneLink.received, where each Add press runs
 * PhoneLink.add in the background, which records the outcome on the item. The instructions and QR lambdas are built once and placed
 * side by side or stacked, depending on the wide flag.
 */
package io.github.zenvevio.cloudstream.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import io.github.zenvevio.cloudstream.PhoneLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A plain black-on-white QR bitmap for [text]. */
fun qrBitmap(text: String, size: Int): Bitmap {
    // The hints ask for a one-module quiet zone and medium error correction, and the code is
    // encoded straight at the requested pixel size, so the matrix is read one pixel per bit.
    val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )
    // Pixel i maps to column i % size and row i / size, so the array fills row by row as
    // createBitmap expects; for example, with size 480, index 481 is column 1, row 1, and the
    // array holds 230400 entries.
    val pixels = IntArray(size * size) { i ->
        if (matrix[i % size, i / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // ARGB_8888 keeps the opaque black and white values exactly as written.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

@Composable
fun AddFromPhoneScreen() {
    // Each Add press launches a coroutine in this scope, which Compose cancels when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    /** Set when the server couldn't start (no home network). */
    val startFailed = remember { mutableStateOf(false) }

    // Bring the server up while this screen is shown, and only while it is.
    DisposableEffect(Unit) {
        // A false result from start() sets the flag, and the instructions then show the no-network
        // message instead of the address and code.
        startFailed.value = !PhoneLink.start()
        // The Unit key runs the effect once per visit, so every start() is paired with one stop()
        // when the screen is left.
        onDispose { PhoneLink.stop() }
    }

    // Read once here; it decides both the QR size and whether QR and instructions sit in a row or
    // a column.
    val wide = isWide()
    // Keep clear of the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only navigation happens here; leaving the screen is what triggers the effect's
            // stop().
            IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Back") { Nav.back() }
            Text("Add from your phone", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(start = 8.dp))
        }

        // The address and code are also shown plainly, for a phone that can't scan the QR:
        // open the address and type the code by hand.
        // Read at composition; while it is null, the qr lambda draws nothing and only the
        // instructions appear.
        val url = PhoneLink.qrUrl
        val instructions = @Composable {
            Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Step(number = "1", text = "Scan the code with your phone's camera. The phone must be on the same Wi-Fi as this TV.")
                Step(
                    number = "2",
                    text = "Paste a Stremio add-on link (…/manifest.json or stremio://…) or a CloudStream repository: its link, a cloudstreamrepo:// link or a shortcode. Then tap Send to TV.",
                )
                Step(number = "3", text = "Press Add below. Nothing is installed until you do.")
                // The branch order matters: a failed start wins over a stopped server, and the
                // address and code show only when neither applies.
                if (startFailed.value) {
                    // The server couldn't start, which means the TV isn't on a network.
                    Text(
                        "This TV isn't connected to a home network (Wi-Fi or Ethernet), so a phone can't reach it.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Palette.error,
                    )
                } else if (!PhoneLink.running) {
                    // The server has stopped; offer to start it again.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Stopped after 10 minutes.", style = MaterialTheme.typography.bodyMedium)
                        // Restarting updates startFailed the same way the effect does, so a failed
                        // restart switches to the network message.
                        PillButton("Start again", Icons.Filled.Refresh, filled = true, onClick = { startFailed.value = !PhoneLink.start() }, modifier = Modifier.padding(start = 12.dp))
                    }
                } else Column {
                    Text("No camera? On the phone open", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                    // A null address falls back to an empty line rather than hiding the row.
                    Text(PhoneLink.address ?: "", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text("and enter the code", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                    // Large, spaced digits so the code can be read across a room and typed on the
                    // phone.
                    Text(PhoneLink.code, fontWeight = FontWeight.Bold, fontSize = 40.sp, letterSpacing = 8.sp, color = Palette.accent)
                }
            }
        }
        val qr = @Composable {
            if (url != null) {
                // Remembered so the code is only encoded again when the URL changes.
                // The white plate keeps the code dark-on-light under every theme so it stays scannable.
                val bitmap = remember(url) { qrBitmap(url, 480).asImageBitmap() }
                Image(
                    bitmap = bitmap,
                    contentDescription = "QR code to open the page on your phone",
                    modifier = Modifier
                        .size(if (wide) 240.dp else 200.dp)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(8.dp),
                )
            }
        }
        // When wide, the QR keeps its fixed size and the weighted box gives the instructions the
        // remaining width; otherwise both are stacked and centred.
        if (wide) Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top,
        ) {
            qr()
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { instructions() }
        } else Column(
            modifier = Modifier.padding(top = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            qr()
            instructions()
        }

        // The heading changes from waiting to a list title as soon as the first item arrives.
        Heading(
            if (PhoneLink.received.isEmpty()) "Waiting for your phone…" else "From your phone",
        )
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val received = PhoneLink.received
            // Items are keyed by id, so a list entry keeps its place and state as new items arrive
            // or old ones change.
            // Each card is the row for PhoneLink's items: Add / Try again, Ignore, Open repository.
            items(received.size, key = { received[it].id }) { UniqueItemsContent(received, scope, it) }
        }
    }
}

/** One instruction step: an amber numeral and the line it introduces. */
@Composable
private fun Step(number: String, text: String) {
    // Top alignment keeps the numeral beside the first line when the text wraps.
    Row(verticalAlignment = Alignment.Top) {
        Text(
            number,
            fontWeight = FontWeight.Bold,
            color = Palette.onAccent,
            modifier = Modifier
                .background(Palette.accent, RoundedCornerShape(50))
                .padding(horizontal = 9.dp, vertical = 2.dp),
        )
        // The fixed 560 dp width sets where each step's text wraps, whatever the space around it.
        Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 10.dp).width(560.dp))
    }
}
