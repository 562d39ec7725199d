/*
 * Draws the start menu as one scrollable, centered column: the app icon and title, an intro and a
 * privacy note, two mode buttons, a paragraph with a tappable web link, and credit lines. The
 * screen does no navigation itself. Each button only calls one of the two lambdas the caller
 * passes in. Colors declared inside the function build a light scheme for a local MaterialTheme,
 * so the children's MaterialTheme.colorScheme reads return these colors. The scroll position is
 * the only state remembered across recompositions.
 */
package com.lorvetro

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

/**
 * The caller decides what each mode does, because onSimpleClick and onExpertClick are passed to
 * the buttons unchanged and run on every tap.
 */
@Composable
fun MenuScreen(onSimpleClick: () -> Unit, onExpertClick: () -> Unit) {
    // The context is used twice: to load this package's launcher icon and to start the view intent
    // for the link.
    val context = LocalContext.current
    // Remembered so the scroll offset survives recomposition, letting the column scroll when its
    // content is taller than the screen.
    val scrollState = rememberScrollState()
    
    // Theme overrides
    val Teal = Color(0xFF006B5B)
    val TealContainer = Color(0xFF78F8E1)
    val OnTealContainer = Color(0xFF00201A)
    val TealGrey = Color(0xFF4B635D)
    
    // Mode button colors
    val SimpleScreenBlue = Color(0xFF0061A4)
    // These two colors bypass the color scheme and go straight to the button containers;
    // SimpleScreenBlue is also reused for the link text further down.
    val ExpertScreenPurple = Color(0xFF6750A4)

    // Only the roles named here change; lightColorScheme fills every other role with its defaults,
    // and the scheme is rebuilt on each composition.
    val colorScheme = lightColorScheme(
        primary = Teal,
        onPrimary = Color.White,
        primaryContainer = TealContainer,
        onPrimaryContainer = OnTealContainer,
        secondary = TealGrey,
        onSecondary = Color.White,
        surface = Color(0xFFF4FBF8),
        onSurface = Color(0xFF171D1B)
    )

    // Children read MaterialTheme.colorScheme inside this block, so they get the teal roles above
    // and not the scheme of any enclosing theme.
    MaterialTheme(colorScheme = colorScheme) {
        // The Surface paints the scheme's surface color behind the whole menu.
        Surface(color = MaterialTheme.colorScheme.surface) {
            // The padding comes after verticalScroll, so it lies inside the scrolled content and
            // scrolls with it instead of staying fixed at the edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 1. Title and Icon - icon at the start, title centered across the full width
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The icon is looked up for this app's own package on every composition;
                    // toBitmap turns the drawable into a bitmap that Image then draws at 48 dp.
                    val appIconDrawable = context.packageManager.getApplicationIcon(context.packageName)
                    Image(
                        bitmap = appIconDrawable.toBitmap().asImageBitmap(),
                        contentDescription = "App Logo",
                        modifier = Modifier.size(48.dp)
                    )
                    // Box stacks its children, so the full-width, center-aligned title is centered
                    // on the whole row and the icon sits over its start edge, not beside it.
                    Text(
                        text = "LorveTro",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // 2. Intro Text
                Text(
                    text = "Turn your photos into a beautiful journey map.",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp, bottom = 16.dp)
                )

                // 3. Explanation
                val explanationText = buildAnnotatedString {
                    append("This app scans the photos on your device to find where and when they were taken, then brings your travels to life on an interactive map.\n\n")
                    // Only this second sentence is bold and in the primary color; the first part
                    // takes the color and alignment from the TextStyle below.
                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)) {
                        append("Everything happens locally on your phone – your photos and personal data never leave your device.")
                    }
                }
                // The style copies only fontSize from bodyMedium, so the line height and other
                // settings of that typography style do not apply here.
                Text(
                    text = explanationText,
                    style = TextStyle(
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center
                    ),
                    modifier = Modifier.padding(horizontal = 8.dp)
                )

                // Spacers of 24, 12, 8 and 24 dp divide the column into groups: intro, heading,
                // buttons and link note.
                Spacer(modifier = Modifier.height(24.dp))

                // 4. Select a mode heading
                Text(
                    text = "Select a mode",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(12.dp))

                // 5. Main Buttons (70% width)
                Button(
                    onClick = onSimpleClick,
                    modifier = Modifier.fillMaxWidth(0.7f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SimpleScreenBlue
                    )
                ) {
                    Text("Simple Mode - No Settings")
                }

                Spacer(modifier = Modifier.height(8.dp))

                Button(
                    onClick = onExpertClick,
                    modifier = Modifier.fillMaxWidth(0.7f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ExpertScreenPurple
                    )
                ) {
                    Text("Expert Mode - All Settings")
                }

                Spacer(modifier = Modifier.height(24.dp))

                // 6. Privacy and URL explanation - includes a clickable link to the website
                val urlExplanation = buildAnnotatedString {
                    append("To view your map online at ")
                    val urlStr = "https://www.travelpins.example"
                    // The tagged annotation covers everything appended until pop(). Only the
                    // styled label carries the address, and the label text differs from the
                    // address it opens.
                    pushStringAnnotation(tag = "URL", annotation = urlStr)
                    withStyle(
                        style = SpanStyle(
                            color = SimpleScreenBlue,
                            textDecoration = TextDecoration.Underline,
                            fontWeight = FontWeight.Medium
                        )
                    ) {
                        append("TravelPins.example")
                    }
                    // This pop closes the URL annotation; withStyle has already closed its own
                    // span. Without it the trailing sentence would also open the link.
                    pop()
                    append(", it’s done using a randomly generated access code and is completely anonymous, with no accounts or personal details required.")
                }
                
                // Keyed on the text and the context, so the handler is rebuilt only when either
                // key changes, not on every recomposition. A tap at a given offset looks up URL
                // annotations covering that single character. A tap on the leading words finds
                // none, so firstOrNull gives null and nothing happens.
                val uriHandler: (Int) -> Unit = remember(urlExplanation, context) { 
                    { offset: Int ->
                        urlExplanation.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { annotation ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item))
                            // ACTION_VIEW with the parsed address lets the system choose an app
                            // that can show the web page.
                            context.startActivity(intent)
                        }
                    }
                }
                
                // ClickableText passes the character offset of each tap to uriHandler, which
                // decides whether that offset lies on the link.
                ClickableText(
                    text = urlExplanation,
                    style = TextStyle(
                        fontSize = MaterialTheme.typography.bodySmall.fontSize,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center
                    ),
                    modifier = Modifier.padding(horizontal = 8.dp),
                    onClick = uriHandler
                )

                Spacer(modifier = Modifier.height(24.dp))

                // 7. Copyright and Credit
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "© LorveTro",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary
                    )
                    Text(
                        text = "Author: Alex Example",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.7f)
                    )
                }
            }
        }
    }
}
