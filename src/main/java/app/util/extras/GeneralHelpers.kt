/*
 * Small standalone helpers that share no state and do not call one another: string concatenation
 * and StringBuilder chains, null checks that report a paired parameter name, callbacks fed one
 * element of an unsigned array or a character, FrameLayout size setup, Realm proxy row lookups, an
 * AWS request with one header, and a JSON skip-then-error helper. Where a helper takes value/name
 * pairs, every check runs before any value is used, so a null argument fails with its own name
 * rather than at a later !! dereference.
 */
package app.util.extras

import android.content.Context
import android.util.JsonReader
import android.util.Log
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import com.amazonaws.AmazonWebServiceRequest
import com.amazonaws.DefaultRequest
import io.realm.ProxyState
import io.realm.internal.RealmObjectProxy
import java.io.IOException
import kotlin.jvm.internal.Intrinsics
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Uses the inclusive end, so 1..5 with i = 2 returns 7; Int addition wraps silently on overflow.
 */
fun addRangeEnd(range: IntRange, i: Int): Int {
    return range.endInclusive + i
}

/**
 * The tag is name, and a and b are joined as text, so a null shows as the word null: a = null, b =
 * 3 logs "null3".
 */
fun logVerbose(a: String?, b: Any?, name: String?) {
    Log.v(name, a + b)
}

/**
 * toInt keeps the bits, so values above Int.MAX_VALUE turn negative: 4294967295u gives -1, and
 * adding 1 returns 0.
 */
fun addUnsigned(ui: UInt, i: Int): Int {
    return ui.toInt() + i
}

@OptIn(ExperimentalUnsignedTypes::class)
inline fun invokeWithUShort(arr: UShortArray, i: Int, block: (UShort) -> Any?): Any? {
    return block(arr[i])
}

@OptIn(ExperimentalUnsignedTypes::class)
inline fun invokeWithUInt(arr: UIntArray, i: Int, block: (UInt) -> Any?): Any? {
    return block(arr[i])
}

@OptIn(ExperimentalUnsignedTypes::class)
inline fun invokeWithULong(arr: ULongArray, i: Int, block: (ULong) -> Any?): Any? {
    return block(arr[i])
}

@OptIn(ExperimentalUnsignedTypes::class)
inline fun invokeWithUByte(arr: UByteArray, i: Int, block: (UByte) -> Any?): Any? {
    return block(arr[i])
}

inline fun CharSequence.applyToCharAt(index: Int, function: (Char) -> Any?): Any? {
    return function(this[index])
}

inline fun invokeWithManagerContext(internals: AnkoInternals, manager: ViewManager, theme: Int, block: (Context) -> Any?): Any? {
    // The context comes from the manager and is passed with theme to wrapContextIfNeeded; block's
    // return value is passed back unchanged.
    return block(internals.wrapContextIfNeeded(internals.getContext(manager), theme))
}

fun setFrameSize(view: View?, viewName: String?, width: Int, height: Int) {
    // Fails with viewName if view is null, so the !! below is not reached with null.
    Intrinsics.checkParameterIsNotNull(view, viewName)
    // Replaces whatever layout params the view had, so margins or gravity set earlier are lost.
    view!!.layoutParams = FrameLayout.LayoutParams(width, height)
}

fun setFrameSizeWithGravity(view: View?, viewName: String?, width: Int, height: Int, gravity: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    view!!.layoutParams = FrameLayout.LayoutParams(width, height, gravity)
}

// Each value is checked against the parameter name passed right after it.
inline fun checkedLength(charSequence: CharSequence?, name: String?, other: Any?, otherName: String?): Int {
    Intrinsics.checkNotNullParameter(charSequence, name)
    Intrinsics.checkNotNullParameter(other, otherName)
    // Only the first value's length is returned; other is checked and nothing more.
    return charSequence!!.length
}

inline fun stringLengthPlus(b: Any?, c: Int): Int {
    // toString turns null into "null", so stringLengthPlus(null, 1) is 5.
    return b.toString().length + c
}

fun concatStringInt(a: String?, b: Int): String {
    // A null a becomes the text null, so concatStringInt(null, 7) is "null7"; the other concat
    // helpers treat nulls the same way.
    return a + b
}

fun concatStringObject(a: String?, b: Any?): String {
    return a + b
}

fun concatStringLong(a: String?, b: Long): String {
    return a + b
}

fun concatStringObjectString(a: String?, b: Any?, c: String?): String {
    return a + b + c
}

fun concatThreeStrings(a: String?, b: String?, c: String?): String {
    return a + b + c
}

fun concatStringIntString(a: String?, b: Int, c: String?): String {
    return a + b + c
}

fun buildSizedStringInt(capacity: Int, a: String?, b: Int): String {
    // capacity only sizes the initial buffer, which grows as needed, so the text is the same for
    // any non-negative value; a negative one throws NegativeArraySizeException.
    return StringBuilder(capacity).append(a).append(b).toString()
}

fun buildSizedStringStrings(capacity: Int, a: String?, b: String?, c: String?): String {
    return StringBuilder(capacity).append(a).append(b).append(c).toString()
}

/**
 * Returns the builder itself rather than a String, so callers can keep appending; a null a is
 * appended as "null".
 */
fun newStringBuilder(a: String?) = StringBuilder().append(a)

fun newStringBuilderStrings(a: String?, b: String?) = StringBuilder().append(a).append(b)

fun newStringBuilderObject(a: String?, b: Any?, c: String?) = StringBuilder().append(a).append(b).append(c)

fun newStringBuilderIntString(a: String?, b: Int, c: String?) = StringBuilder().append(a).append(b).append(c)

fun concatStrings(a: String?, b: String?): String {
    return a + b
}

fun configureFrameParams(view: View?, viewName: String?, block: ((FrameLayout.LayoutParams) -> Unit)?, blockName: String?, width: Int, height: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    Intrinsics.checkParameterIsNotNull(block, blockName)
    val lp = FrameLayout.LayoutParams(width, height)
    // The block edits the new params before they are assigned, so if it throws, the view keeps its
    // old params.
    block!!(lp)
    view!!.layoutParams = lp
}

fun configureFrameParamsWithGravity(view: View?, viewName: String?, block: ((FrameLayout.LayoutParams) -> Unit)?, blockName: String?, width: Int, height: Int, gravity: Int) {
    Intrinsics.checkParameterIsNotNull(view, viewName)
    Intrinsics.checkParameterIsNotNull(block, blockName)
    val lp = FrameLayout.LayoutParams(width, height, gravity)
    block!!(lp)
    view!!.layoutParams = lp
}

inline fun checkThreeNotNull(a: Any?, aName: String?, b: Any?, bName: String?, c: Any?, cName: String?) {
    // Checks run in argument order, so when several values are null, only the first one's name is
    // reported.
    Intrinsics.checkNotNullParameter(a, aName)
    Intrinsics.checkNotNullParameter(b, bName)
    Intrinsics.checkNotNullParameter(c, cName)
}

inline fun checkFourNotNull(a: Any?, aName: String?, b: Any?, bName: String?, c: Any?, cName: String?, d: Any?, dName: String?) {
    Intrinsics.checkNotNullParameter(a, aName)
    Intrinsics.checkNotNullParameter(b, bName)
    Intrinsics.checkNotNullParameter(c, cName)
    Intrinsics.checkNotNullParameter(d, dName)
}

inline fun checkedArrayList(a: Any?, aName: String?, b: Any?, bName: String?): ArrayList<Any?> {
    Intrinsics.checkNotNullParameter(a, aName)
    Intrinsics.checkNotNullParameter(b, bName)
    // Returns a new empty list; a and b are only checked.
    return ArrayList()
}

inline fun RealmObjectProxy.putRowIndex(map: MutableMap<Any?, Any?>, a: Any?) {
    // Stores the proxy's current row index under key a, replacing any earlier entry for that key.
    map[a] = this.`realmGet$proxyState`().`getRow$realm`().index
}

inline fun RealmObjectProxy.getRowIndex(): Long {
    return this.`realmGet$proxyState`().`getRow$realm`().index
}

inline fun createRequestWithHeader(request: AmazonWebServiceRequest?, serviceName: String?, name: String?, value: String?): DefaultRequest<Any> {
    // The header is added inside apply, so the returned request already carries it.
    return DefaultRequest<Any>(request, serviceName).apply {
        addHeader(name, value)
    }
}

inline fun ProxyState<*>.getTableName(): String? {
    return this.`getRow$realm`().table.name
}

inline fun checkedLinkedHashMap(a: Any?, aName: String?, b: Any?, bName: String?): LinkedHashMap<Any?, Any?> {
    Intrinsics.checkNotNullParameter(a, aName)
    Intrinsics.checkNotNullParameter(b, bName)
    // An empty map that keeps insertion order; a and b are only checked.
    return LinkedHashMap<Any?, Any?>()
}

inline fun checkedStringBuffer(a: String?): StringBuffer {
    return StringBuffer().also {
        it.append(a)
    }
}

inline fun StringBuilder.appendFourStrings(a: String?, b: String?, c: String?, d: String?) {
    // Appends in argument order and returns nothing; the text stays in the receiver.
    this.append(a).append(b).append(c).append(d)
}

inline fun StringBuilder.appendTwoStrings(a: String?, b: String?): String {
    return this.append(a).append(b).toString()
}

inline fun StringBuilder.appendObjectAndString(a: Any?, b: String?): String {
    return this.append(a).append(b).toString()
}

inline fun StringBuilder.appendIntAndString(a: Int, b: String?): String {
    return this.append(a).append(b).toString()
}

fun appendToBuilder(prefix: String, builder: StringBuilder, suffix: String?): String {
    // prefix lands after whatever the builder already holds; the builder is changed in place and
    // its whole content is returned.
    builder.append(prefix)
    builder.append(suffix)
    return builder.toString()
}

fun MutableMap<Any?, Any?>.putNewList(a: Any?): ArrayList<Any?> {
    // The stored list is the one returned, so items added to it appear in the map; any existing
    // entry under a is replaced.
    return ArrayList<Any?>().also { this[a] = it }
}

fun StringBuilder.appendObjectAndChar(a: Any?, b: Char): String {
    return this.append(a).append(b).toString()
}

inline fun Throwable.appendErrorMessage(builder: StringBuilder): String {
    // A null message is appended as "null".
    builder.append(this.message)
    return builder.toString()
}

fun checkedIterator(a: Iterable<Any?>?, aName: String?, b: Any?, bName: String?): Iterator<Any?> {
    Intrinsics.checkNotNullParameter(a, aName)
    Intrinsics.checkNotNullParameter(b, bName)
    return a!!.iterator()
}

fun checkedSequenceIterator(a: Sequence<Any?>?, aName: String?, b: Any?, bName: String?): Iterator<Any?> {
    Intrinsics.checkNotNullParameter(a, aName)
    Intrinsics.checkNotNullParameter(b, bName)
    return a!!.iterator()
}

fun putPairSecond(pair: Pair<*, *>, map: MutableMap<Any?, Any?>, a: Any?, count: Int, increment: Int): Int {
    // Only the pair's second value is stored; the return is count plus increment, for example 3
    // and 1 give 4.
    map[a] = pair.second
    return count + increment
}

inline fun mapRange(value: Float, origin: Float, scale: Float, base: Float): Float {
    // Linear remap: value 15 with origin 10, scale 2 and base 100 gives (15 - 10) * 2 + 100 = 110.
    return (value - origin) * scale + base
}

/**
 * The value is skipped first so the reader moves past it; the exception is returned rather than
 * thrown, leaving the caller to throw it.
 */
@Throws(IOException::class)
inline fun skipValueAsError(jsonReader: JsonReader, message: String?): IllegalArgumentException {
    jsonReader.skipValue()
    return IllegalArgumentException(message)
}

inline fun requireThreeNotNull(a: Any?, aName: String?, b: Any?, bName: String?, c: Any?, cName: String?) {
    Intrinsics.checkParameterIsNotNull(a, aName)
    Intrinsics.checkParameterIsNotNull(b, bName)
    Intrinsics.checkParameterIsNotNull(c, cName)
}

inline fun isRangeEmpty(value: Any?, valueName: String?, range: IntRange?, rangeName: String?): Boolean {
    Intrinsics.checkNotNullParameter(value, valueName)
    Intrinsics.checkNotNullParameter(range, rangeName)
    // An IntRange is empty when its start exceeds its end, as in 5..1.
    return range!!.isEmpty()
}
