/*
 * Defines the app's palette, translucent white overlays, gradient color lists and corner shapes.
 * EventOTheme applies the light scheme and shapes to MaterialTheme, so composables inside it read
 * them from there.
 */
package tech.belteria.kp

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val EoIndigo = Color(0xFF6366F1)   // #6366f1
val EoSky    = Color(0xFF0EA5E9)   // #0ea5e9
val EoViolet = Color(0xFF8B5CF6)   // #8b5cf6
val EoBg     = Color(0xFFF0F4FF)   // #f0f4ff
val EoInk    = Color(0xFF111827)   // #111827
val EoGray   = Color(0xFF6B7280)   // #6b7280
val EoGreen  = Color(0xFF059669)   // #059669
val EoAmber  = Color(0xFFD97706)   // #d97706
val EoRed    = Color(0xFFDC2626)   // #dc2626

// Приглушённое стекло
val EoGlass       = Color.White.copy(alpha = 0.66f)
/**
 * The strong overlay is more opaque than EoGlass (0.82 vs 0.66), and the border uses 0.60.
 */
val EoGlassStrong = Color.White.copy(alpha = 0.82f)
val EoGlassBorder = Color.White.copy(alpha = 0.60f)
// Фоновые градиенты
val EoBgGrad = listOf(Color(0xFFE8EEFF), Color(0xFFEFEAFF), Color(0xFFFBEFFF))
/**
 * The header gradient runs sky to indigo to violet and reuses the palette constants, so it follows
 * any change to them.
 */
val EoHeaderGrad = listOf(EoSky, EoIndigo, EoViolet)

/**
 * Only a light scheme is built, and roles not set here keep the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary = EoIndigo,
    onPrimary = Color.White,
    secondary = EoSky,
    tertiary = EoViolet,
    background = EoBg,
    onBackground = EoInk,
    surface = Color.White,
    onSurface = EoInk,
    surfaceVariant = Color(0xFFEEF2FF),
    onSurfaceVariant = EoGray,
    error = EoRed,
)

/**
 * Shapes left out here (extraSmall, extraLarge) keep the Material 3 defaults.
 */
private val AppShapes = Shapes(
    small  = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large  = RoundedCornerShape(24.dp),
)

@Composable
fun EventOTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, shapes = AppShapes, content = content)
}
