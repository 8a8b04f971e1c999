/*
 * Extension helpers used across the app: bank card validation through a Luhn check digit, password
 * and numeric string checks, formatting to at most two decimals, an EditText watcher that cuts
 * extra decimals, and a list swipe listener that logs events and paints a hint behind the swiped
 * row. checkBankCard relies on getBankCardCheckCode, and the other helpers stand alone.
 */
package com.cybenix.duty.baseutils.extension

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemSwipeListener

import java.text.DecimalFormat
import java.util.regex.Pattern

/**
 * context的拓展函数
 */

/**
 * 检验是否为银行卡号
 * @param bankCard String 要校验的卡号
 */
fun Context.checkBankCard(bankCard: String): Boolean {
    // Only inputs of 15 to 19 characters are checked; the last character is the check digit, and
    // if the rest is not all digits the code is 'N' and the card fails.
    return if (bankCard.length < 15 || bankCard.length > 19) {
        false
    } else {
        val checkCode = getBankCardCheckCode(bankCard.substring(0, bankCard.length - 1))
        return if (checkCode == 'N') {
            false
        } else bankCard[bankCard.length - 1] == checkCode
    }
}

/**
 * 从不含校验位的银行卡卡号采用 Luhm 校验算法获得校验位
 *
 * @param nonCheckCodeBankCard 去除校验位后的卡号
 * @return 校验位
 */
fun Context.getBankCardCheckCode(nonCheckCodeBankCard: String?): Char {
    if (nonCheckCodeBankCard == null || nonCheckCodeBankCard.trim { it <= ' ' }.isEmpty()
        || !nonCheckCodeBankCard.matches("\\d+".toRegex())) {
        //如果传的不是数字返回N
        return 'N'
    }
    var luhmSum = 0
    // 从右往左数的位置，偶数位置的数字乘2
    var position = 0
    // Walks the digits from right to left; position 0 is the digit next to the missing check
    // digit, so it and every second digit after it are doubled.
    for (i in nonCheckCodeBankCard.trim { it <= ' ' }.length - 1 downTo 0) {
        val digit = nonCheckCodeBankCard.trim { it <= ' ' }.substring(i, i + 1).toInt()
        if (position % 2 == 0) {
            // Adds the digit sum of the doubled value, e.g. 8 gives 16 and adds 1 + 6 = 7.
            luhmSum += digit * 2 / 10 + digit * 2 % 10
        } else {
            luhmSum += digit
        }
        position++
    }
    // Picks the digit that raises the sum to a multiple of ten: for 7992739871 the sum is 67, so
    // 10 - 7 gives '3'.
    return if (luhmSum % 10 == 0) '0' else (10 - luhmSum % 10 + '0'.toInt()).toChar()
}

/**
 * 验证密码格式
 * @return Boolean 格式正确为true
 */
fun String.isRightFormat4Pwd(): Boolean {
    // Accepts 6 to 20 characters with no whitespace that are not all digits, all letters or all
    // other symbols, so "abc123" passes and "123456" fails.
    return !Pattern.compile("\\s+").matcher(this).find() && this.matches(Regex("^(?![\\d]+\$)(?![a-zA-Z]+\$)(?![^\\da-zA-Z]+\$).{6,20}\$"))
}

/**
 * String能否转Double
 * @return Boolean
 */
fun String.isDouble(): Boolean {
    // Any parse failure, including blank text, prints the stack trace and returns false.
    try {
        this.toDouble()
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
    return true
}

/**
 * 保留两位小数点
 * @return String
 */
fun String.toDoubleTo2Digits(): String {
    if (TextUtils.isEmpty(this)) {
        return ""
    }
    if (!this.isDouble()) return ""
    val f = java.lang.Double.parseDouble(this)
    // Uses the default locale's formatter with no grouping and no minimum fraction digits, so
    // "3.14159" gives "3.14" and "2.0" gives "2".
    val format = DecimalFormat()
    format.isGroupingUsed = false
    format.maximumFractionDigits = 2
    return format.format(f)
}

/**
 * 限制edittext小数点位数 num为小数点后位数
 */
fun EditText.setDecimalsNum(num: Int) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                       after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                   count: Int) {
            val content = s.toString()
            if (content.contains(".")) {
                // Counts the characters after the first dot; with num = 2, "12.345" has 3, so it
                // is cut to "12.34" and the cursor moves to the end.
                val length = content.length - 1 - content.indexOf(".")
                if (length > num) {
                    val lastStr = content.substring(0, content.indexOf(".") + num + 1)
                    // setText fires this watcher again, but the shortened text is within the
                    // limit, so it stops there.
                    setText(lastStr)
                    setSelection(lastStr.length)
                    ToastUtils.showShort("小数点后最多有两位小数!")
                }
            }
        }
    })
}

fun Context.getOnItemSwipeListener(): OnItemSwipeListener {
    return object : OnItemSwipeListener {
        override fun onItemSwipeStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
            val holder = viewHolder as BaseViewHolder
            Log.d("tag_ypf_textDrag", "onItemSwipeStart")
        }

        override fun clearView(viewHolder: RecyclerView.ViewHolder, pos: Int) {
            val holder = viewHolder as BaseViewHolder
            Log.d("tag_ypf_textDrag", "clearView")
        }

        override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder,
                                  pos: Int) {
            Log.d("tag_ypf_textDrag", "onItemSwiped")
        }

        override fun onItemSwipeMoving(canvas: Canvas, viewHolder: RecyclerView.ViewHolder,
                                       dX: Float, dY: Float, isCurrentlyActive: Boolean) {
            Log.d("tag_ypf_textDrag", " canvas的width： " + viewHolder.itemView.width + "  canvas的height：  " + viewHolder.itemView.height + "  拖拽回调" + dX + "    " + dY + "   " + isCurrentlyActive)
            val paint = Paint()
            paint.color = Color.BLACK
            paint.textSize = SizeUtils.dp2px(20f).toFloat()
            // Draws the hint 30 dp from the left at half the row height on every move callback,
            // with a new Paint each time.
            canvas.drawText("滑动删除", SizeUtils.dp2px(30f).toFloat(), (viewHolder.itemView.height / 2).toFloat(), paint)
        }
    }
}
