/*
 * Pairs a measured colour observation with a matched catalogue card, and measures how far apart
 * they are with the CIEDE2000 difference. The `lab` and `deltaE` properties read the card's Lab
 * value first and fall back to the observation only for `lab`. `buildLabel` turns the card's code,
 * page, name and collection into a styled Android label. The label optionally adds a traffic-light
 * dot and a numeric difference, both driven by display preferences. Parcel support writes and
 * reads the two nullable parts in a fixed order.
 */
package app.color.contrast

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import app.color.LabColor
import app.color.Observation
import app.color.query.Card
import app.color.query.Collection
import app.impression.DisplayConfig
import app.impression.Prefs
import app.impression.R
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.text.DecimalFormat
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Either part may be null; only the two annotated fields take part in Gson serialization.
 */
class ColorMatch(
    @Expose @SerializedName("obs")
    val observation: Observation? = null,
    @Expose @SerializedName("cm")
    val color: Card? = null
) : Parcelable
{
    // Prefers the card's Lab value, so a match with both parts reports the catalogue colour rather
    // than the measured one.
    val lab : LabColor?
        get() = color?.lab ?: observation?.lab

    // Computed once on first access and then cached; it is null unless both the card and a
    // matching observation Lab exist.
    val deltaE : Double? by lazy {
        val colorLab = color?.lab ?: return@lazy null
        // Looks up the observation under the card's illuminant, then converts it, so both colours
        // are compared under one illuminant.
        val observationLab = observation?.findLab (colorLab.illuminant) ?: return@lazy null
        val illuminantLab1 = observationLab.withIlluminant (colorLab.illuminant)
        val l1 = illuminantLab1.lightness
        val a1 = illuminantLab1.greenRed
        val b1 = illuminantLab1.blueYellow
        val l2 = colorLab.lightness
        val a2 = colorLab.greenRed
        val b2 = colorLab.blueYellow
        // Unit weighting factors, so lightness, chroma and hue differences count equally.
        val kL = 1.0
        val kC = 1.0
        val kH = 1.0

        ciede2000 (l1, a1, b1, l2, a2, b2, kL, kC, kH)
    }

    // Builds the label in a fixed order: bold code, optional dot, a new line with page, name and
    // collection, then an optional "dE2000" line. It returns an empty string when there is no
    // card.
    fun buildLabel (context: Context, textColor: LabColor?, preferences: DisplayConfig? = null, otherMatches: List<ColorMatch> = emptyList()) : Spannable
    {
        val card = color ?: return SpannableString("")
        // A text colour with lightness below 70 selects white, and any other or missing text
        // colour selects black.
        val theme = when {
            textColor != null && textColor.lightness < 70 -> 0xffffffff.toInt()
            else -> 0xff000000.toInt()
        }
        // Keeps the theme's RGB and replaces its alpha byte with 0x99, giving a faded variant of
        // the same colour.
        val deemphasis = (theme and 0xffffff) or 0x99000000.toInt()

        val prefs = preferences ?: Prefs.instance.displayConfig
        val codeText = card.code.trim ()
        val start = 0
        val end = 1
        // The page string starts with two spaces; the span on index 0 to 1 swaps the first space
        // for the document icon. The second space separates the icon from the number.
        val page = if (card.page > 0) {
            val bookSpan = ImageSpan(context, R.drawable.document, DynamicDrawableSpan.ALIGN_BASELINE)
            bookSpan.drawable.setTint(deemphasis)
            SpannableString ("  ${card.page}").apply {
                setSpan(bookSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        } else {
            SpannableString ("")
        }
        val name = card.name.trim()
        val code = SpannableString (codeText).apply {
            setSpan(AbsoluteSizeSpan(17, true), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(theme), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        val collection = SpannableString (Collection.findByCode(card.collection)?.name ?: "")
        // Empty parts are dropped, so no stray separators appear. For example, with no page and no
        // collection the result is just "\nname".
        val list = listOf (page, name, collection).filter {it.isNotEmpty()}
        val pieces = SpannableStringBuilder().also {
            for ((index, element) in list.withIndex()) {
                // The first kept part starts a new line under the code, and each later part is
                // joined with " / ".
                it.append(if (index == 0) "\n" else " / ")
                it.append(element)
            }
            // The size and colour spans are set after all parts are appended, so they cover the
            // whole secondary line.
            it.setSpan (AbsoluteSizeSpan(12, true), 0, it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            it.setSpan (ForegroundColorSpan(deemphasis), 0, it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        val indicators = SpannableStringBuilder ()
        // Reads the lazy value once into a local, so the null checks below smart-cast it.
        val deltaE2 = deltaE
        indicators.append (code)
        // The dot is green below the green threshold and orange below the orange threshold, else
        // red. For example, with thresholds 2 and 5, a deltaE of 3.4 gives orange.
        if (prefs.deltaIndicatorEnabled && deltaE2 != null) {
            var color = when {
                deltaE2 < prefs.deltaIndicatorGreen -> 0xff00ff00.toInt()
                deltaE2 < prefs.deltaIndicatorOrange -> 0xffff7f00.toInt()
                else -> 0xffff0000.toInt()
            }
            val resources = context.resources
            // The dot size is 8 dp converted to pixels for this display.
            val statusHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, resources.displayMetrics).toInt()
            val background = ShapeDrawable (OvalShape()).apply {
                paint.setColor (color)
                paint.style = Paint.Style.FILL
            }
            // A 1 dp stroke ring with low alpha is layered over the filled dot.
            val foreground = ShapeDrawable (OvalShape()).apply {
                paint.setColor (0x0dffffff)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, resources.displayMetrics)
            }
            // Explicit bounds are set because an ImageSpan built from a drawable sizes itself from
            // those bounds.
            val compositeDrawable = LayerDrawable(arrayOf(background, foreground)).apply {
                setBounds(0, 0, statusHeight, statusHeight)
            }
            val imageSpan = ImageSpan (compositeDrawable, DynamicDrawableSpan.ALIGN_BASELINE)
            indicators.append ("  ")
            // The image span covers only the last of the two appended spaces, leaving one plain
            // space after the code.
            indicators.setSpan (imageSpan, indicators.length - 1, indicators.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        indicators.append (pieces)
        if (prefs.deltaNumberEnabled && deltaE2 != null) {
            // Always shows exactly one decimal, for example 2.0 or 13.4.
            val decimalFormat = DecimalFormat ().apply {
                minimumFractionDigits = 1
                maximumFractionDigits = 1
            }
            val indicator = SpannableString ("\ndE2000 ${decimalFormat.format(deltaE2)}")
            indicator.setSpan(AbsoluteSizeSpan(12, true), 0, indicator.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            indicator.setSpan(ForegroundColorSpan(deemphasis), 0, indicator.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            indicators.append (indicator)
        }
        return indicators
    }

    // Writes the observation before the card; createFromParcel must read them back in this same
    // order.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(observation, flags)
        parcel.writeParcelable (color, flags)
    }

    override fun describeContents(): Int = 0

    // Also serves as the Parcelable creator. `ciede2000` takes Lab values for both colours plus
    // the three weights and returns a non-negative difference.
    companion object CREATOR : Parcelable.Creator<ColorMatch> {
        // CIEDE2000 colour difference, hue angles in radians
        val ciede2000 = { L1 : Double, a1 : Double, b1 : Double,
            L2 : Double, a2 : Double, b2 : Double,
            kL : Double, kC : Double, kH : Double ->

            val C1 = sqrt(a1.pow(2.0) + b1.pow(2.0))
            val C2 = sqrt(a2.pow(2.0) + b2.pow(2.0))
            val G = 0.5 * (1 - sqrt(((C1 + C2) / 2.0).pow(7.0) / (((C1 + C2) / 2.0).pow(7.0) + 25.0.pow(7.0))))
            val a1a = a1 * (1 + G)
            val a2a = a2 * (1 + G)
            val C1a = sqrt(a1a.pow(2.0) + b1.pow (2.0))
            val C2a = sqrt(a2a.pow(2.0) + b2.pow (2.0))
            val h1a = if (b1 == 0.0 && a1a == 0.0) 0.0
            else atan2(b1, a1a).let {if (it < 0.0) it + 2.0 * PI else it }
            val h2a = if (b2 == 0.0 && a2a == 0.0) 0.0
            else atan2(b2, a2a).let {if (it < 0.0) it + 2.0 * PI else it }

            val dL = L2 - L1
            val dC = C2a - C1a
            var dh = 0.0
            if ((C1a * C2a) != 0.0) {
                // The hue difference is wrapped into the range from -PI to PI. For example, h1a
                // 0.1 and h2a 6.2 give 6.1, which becomes about -0.183. It stays 0 when either
                // chroma is zero.
                dh = h2a - h1a
                dh = when {
                    dh < -PI -> dh + 2.0 * PI
                    dh > PI -> dh - 2.0 * PI
                    else -> dh
                }
            }
            val dH = 2.0 * sqrt(C1a * C2a) * sin (dh * 0.5)
            val aL = (L1 + L2) * 0.5
            val aC = (C1a + C2a) * 0.5
            val aH = when {
                // When either chroma is zero, the hue is undefined, so the sum is used without
                // halving.
                C1a * C2a == 0.0 -> h2a + h1a
                (h1a - h2a).absoluteValue <= PI -> (h1a + h2a) * 0.5
                // Angles more than PI apart are averaged across zero. For example, h1a 0.1 and h2a
                // 6.0 sum to 6.1, below 2PI, giving (6.1 + 2PI) / 2 ≈ 6.19.
                h1a + h2a < 2.0 * PI -> (h1a + h2a + 2.0 * PI) * 0.5
                else -> (h1a + h2a - 2.0 * PI) * 0.5
            }
            val T = 1.0 -
                    0.17 * cos (aH - PI / 6.0) +
                    0.24 * cos (2.0 * aH) +
                    0.32 * cos (3.0 * aH + PI / 30.0) +
                    -0.20 * cos (4.0 * aH - (63.0 * PI / 180.0))
            val dR = (PI / 6.0) * exp(-(((aH * (180.0 / PI)) - 275.0) / 25.0).pow(2.0))
            val RC = 2.0 * sqrt(aC.pow(7.0) / (aC.pow(7.0) + 25.0.pow(7.0)))
            val SL = 1.0 + 0.015 * (aL - 50.0).pow(2.0) / sqrt(20.0 + (aL - 50).pow(2.0))
            val SC = 1.0 + 0.045 * aC
            val SH = 1.0 + 0.015 * aC * T
            val RT = -sin (2.0 * dR) * RC

            sqrt((dL / (kL * SL)).pow(2.0) +
                (dC / (kC * SC)).pow(2.0) +
                (dH / (kH * SH)).pow(2.0) +
                RT * ((dC / (kC * SC)) * (dH / (kH * SH))))
        }

        /**
         * Reads in the order the parcel was written: observation first, then card.
         */
        override fun createFromParcel(parcel: Parcel): ColorMatch {
            val observation = parcel.readParcelable<Observation>(Observation::class.java.classLoader)
            val card = parcel.readParcelable<Card>(Card::class.java.classLoader)
            return ColorMatch(observation, card)
        }

        /**
         * Array slots start as null, matching the nullable element type.
         */
        override fun newArray(size: Int): Array<ColorMatch?> = arrayOfNulls(size)
    }
}
