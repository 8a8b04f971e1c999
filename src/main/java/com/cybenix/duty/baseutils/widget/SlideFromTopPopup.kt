/*
 * A drop-down popup that slides in from the top and lists strings in a RecyclerView through
 * InnerPopupAdapter. A tap on a row's text reaches the child-click handler registered in init,
 * which looks the string up in itemList and passes it with its index to onPopItemClickListener.
 * setSelectPosition and notifyAdapter change the highlighted row or the list contents, then redraw
 * every row.
 */
package com.cybenix.duty.baseutils.widget

import android.content.Context
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.baseutils.R

import razerdp.basepopup.BasePopupWindow

class SlideFromTopPopup(context: Context,itemList:ArrayList<String>) : BasePopupWindow(context) {
    var itemList = itemList
    var adapter:InnerPopupAdapter? = null
    /**
     * Must be assigned before the first row tap, because the click handler reads it without a
     * check.
     */
    lateinit var onPopItemClickListener: OnPopItemClickListener

    @JvmName("setOnPopItemClickListenerFn")
    fun setOnPopItemClickListener(listener: OnPopItemClickListener) {
        onPopItemClickListener = listener
    }

    init {
        // 设置不可以按返回键消失
        setBackPressEnable(false)
        setAllowDismissWhenTouchOutside(true)
        setAlignBackground(true)
        var recycle = findViewById<RecyclerView>(R.id.rcvFromTopPopup)
        recycle.layoutManager = LinearLayoutManager(context)
        recycle.addItemDecoration(DividerItemDecoration(context,LinearLayoutManager.VERTICAL))
        adapter = InnerPopupAdapter(context,R.layout.item_popup_list,itemList)
        adapter?.apply {
            bindToRecyclerView(recycle)
            setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener{
                override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                    onPopItemClickListener.onItemClickListener(this@SlideFromTopPopup.itemList[position],position)
                }

            })
        }
    }

    interface OnPopItemClickListener{
        fun onItemClickListener(item:String,position:Int)
    }
    fun setSelectPosition(position: Int) {
        adapter?.selectPos = position
        adapter?.notifyDataSetChanged()
    }

    /**
     * Refills itemList in place instead of replacing the reference. The default of -1, or an index
     * at or past the new size, keeps the old highlight; for example, with 3 items a selectPosition
     * of 3 is ignored.
     */
    fun notifyAdapter(itemList: ArrayList<String>, selectPosition:Int = -1) {
        if(adapter != null){
            val items = ArrayList(itemList)
            this.itemList.clear()
            this.itemList.addAll(items)
            if(selectPosition != -1 && selectPosition < this.itemList.size)
                adapter?.selectPos = selectPosition
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_select_from_top)
    }

    override fun onCreateShowAnimation(): Animation {
        // Starts 350 dp above its resting place and slides down to it over 450 ms; the dismiss
        // animation follows the same path in reverse.
        var showAnim = TranslateAnimation(0f, 0f, -SizeUtils.dp2px(350f).toFloat(), 0f)
        showAnim.duration = 450L
        return showAnim
    }

    override fun onCreateDismissAnimation(): Animation {
        val dismissAnim = TranslateAnimation(0f, 0f, 0f, -SizeUtils.dp2px(350f).toFloat())
        dismissAnim.duration = 450L
        return dismissAnim
    }
}
