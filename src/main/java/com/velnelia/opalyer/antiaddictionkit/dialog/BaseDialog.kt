/*
 * Builds a modal dialog with a title, a message, up to two labelled input rows and one or two
 * bottom buttons, and sizes its window by screen orientation. Chained setters only store values.
 * refreshView then copies them into the views that initView looks up, once in onCreate and again
 * on every show, so settings made before showing take effect when the dialog appears. Button taps
 * go to whatever OnClickBottomListener is held when the tap happens. A companion list tracks shown
 * dialogs so clear() can dismiss all of them at once.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils
import com.velnelia.opalyer.antiaddictionkit.util.setOnUnMultiClickListener

/**
 * Every instance uses the CustomDialog theme, and the CustomDialog constructor argument is fixed
 * for all subclasses.
 */
open class BaseDialog(context: Context) : Dialog(context, R.style.CustomDialog) {

    interface OnClickBottomListener {
        fun onPositiveClick()
        fun onNegtiveClick()
    }

    /**
     * The click handlers read onClickBottomListener each time they fire, so a listener swapped in
     * while the dialog is showing is used on the next tap. This needs initView to have run first,
     * or the !! calls throw.
     */
    private fun initEvent() {
        positiveBn!!.setOnUnMultiClickListener {
            onClickBottomListener?.apply {
                onPositiveClick()
            }
        }

        negtiveBn!!.setOnUnMultiClickListener {
            onClickBottomListener?.apply {
                onNegtiveClick()
            }
        }
    }

    /**
     * Each lookup needs the matching id in layout_base_dialog, and the explicit TextView casts
     * throw if a view has another type. The input views are nullable and are accessed with ?.
     * later.
     */
    private fun initView() {
        negtiveBn = findViewById<View>(R.id.negtive) as TextView
        positiveBn = findViewById<View>(R.id.positive) as TextView
        titleTv = findViewById<View>(R.id.title) as TextView
        messageTv = findViewById<View>(R.id.message) as TextView
        columnLineView = findViewById(R.id.column_line)
        viewInput1 = findViewById(R.id.view_input1)
        viewInput2 = findViewById(R.id.view_input2)
        tvInputName1 = findViewById(R.id.tv_input_name1)
        tvInputName2 = findViewById(R.id.tv_input_name2)
        editText1 = findViewById(R.id.edit_id1)
        editText2 = findViewById(R.id.edit_id2)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_base_dialog)
        // landscape: half the screen width; portrait: full width
        val height = ScreenUtils.getScreenHeight(context)
        val width = ScreenUtils.getScreenWidth(context)
        // For example, a 1920x1080 screen counts as landscape, so the window gets width 960 and
        // wraps its height.
        val landscapeFlag = width > height
        val win = window
        val params = win?.attributes
        // Adds 16dp of padding on the left and right so a MATCH_PARENT dialog in portrait does not
        // touch the screen edges.
        win?.decorView?.setPadding(ScreenUtils.dp2px(context, 16), 0, ScreenUtils.dp2px(context, 16), 0)
        if (landscapeFlag) {
            params?.width = width / 2
            params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        } else {
            params?.width = WindowManager.LayoutParams.MATCH_PARENT
            params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        win?.attributes = params
        // onCreate runs once per instance: the dialog joins the shared list here, leaves it on
        // dismiss and rejoins it in show() when shown again.
        dialogManager.add(this)
        // This replaces any listener a caller set through Dialog.setOnDismissListener, so callers
        // hook dismissal through setDismissListener instead. Exceptions thrown inside the block
        // are swallowed.
        setOnDismissListener {
            runCatching {
                dismissListener?.invoke()
                dialogManager.remove(this@BaseDialog)
            }
        }
        setCanceledOnTouchOutside(false)
        // initView must come before refreshView and initEvent, because both of them dereference
        // the views it assigns.
        initView()
        refreshView()
        initEvent()
    }

    /**
     * Each setter only stores its value, and nothing changes on screen until the next refreshView,
     * which runs in onCreate or show. The setter returns this so calls can be chained.
     */
    fun setImageResId(imageResId: Int): BaseDialog? {
        this.imageResId = imageResId
        return this
    }

    fun setTitle(title: String?): BaseDialog? {
        this.title = title
        return this
    }

    fun getTitle() = title

    fun setMessage(message: String?): BaseDialog? {
        this.message = message
        return this
    }

    /**
     * The span takes precedence over a plain message, because refreshView applies it after the
     * string.
     */
    fun setMessage(message: SpannableString): BaseDialog? {
        this.messageSpan = message
        return this
    }

    fun setPositive(positive: String?): BaseDialog? {
        this.positive = positive
        return this
    }

    fun setNegtive(negtive: String?): BaseDialog? {
        this.negtive = negtive
        return this
    }

    fun isSingle() = isSingle

    fun setSingle(isSingle: Boolean): BaseDialog? {
        this.isSingle = isSingle
        return this
    }

    fun setInputName1(inputName1: String?): BaseDialog? {
        this.inputName1 = inputName1
        return this
    }

    fun getInputName1() = inputName1
    fun setInputHint1(inputHint1: String?): BaseDialog? {
        this.inputHint1 = inputHint1
        return this
    }

    fun setInputName2(inputName2: String?): BaseDialog? {
        this.inputName2 = inputName2
        return this
    }

    fun getInputName2() = inputName2
    fun setInputHint2(inputHint2: String?): BaseDialog? {
        this.inputHint2 = inputHint2
        return this
    }

    fun getEditText1() = editText1
    fun getInputHint1() = inputHint1
    fun getEditText2() = editText2
    fun getInputHint2() = inputHint2
    fun getImageResId() = imageResId
    fun getMessage() = message
    fun getMessageSpan() = messageSpan
    fun getPositive() = positive
    fun getNegtive() = negtive

    fun getOnClickBottomListener() = onClickBottomListener
    fun setOnClickBottomListener(onClickBottomListener: OnClickBottomListener?): BaseDialog? {
        this.onClickBottomListener = onClickBottomListener
        return this
    }

    /**
     * Same as setOnClickBottomListener without the chaining return value. This is useful for
     * replacing the handler on a dialog that is already showing.
     */
    fun updateOnClickBottomListener(onClickBottomListener: OnClickBottomListener?) {
        this.onClickBottomListener = onClickBottomListener
    }

    fun getDismissListener() = dismissListener

    fun setDismissListener(dismissListener: (() -> Unit)?) {
        this.dismissListener = dismissListener
    }

    /**
     * Empty or null text falls back as follows: the title hides its row, the message keeps the
     * layout's own text, and each button gets a fixed default label.
     */
    private fun refreshView() {
        if (!TextUtils.isEmpty(title)) {
            titleTv!!.text = title
            titleTv!!.visibility = View.VISIBLE
        } else {
            titleTv!!.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(message)) {
            messageTv!!.text = message
        }
        if (!messageSpan.isNullOrBlank()) {
            // LinkMovementMethod makes clickable spans inside the message respond to touches.
            messageTv?.movementMethod = LinkMovementMethod.getInstance()
            messageTv?.text = messageSpan
        }

        if (!TextUtils.isEmpty(positive)) {
            positiveBn!!.text = positive
        } else {
            positiveBn!!.text = "确定"
        }

        if (!TextUtils.isEmpty(negtive)) {
            negtiveBn!!.text = negtive
        } else {
            negtiveBn!!.text = "取消"
        }
        // In single-button mode the negative button and the divider between the buttons are
        // hidden, leaving only the positive button.
        if (isSingle) {
            columnLineView!!.visibility = View.GONE
            negtiveBn!!.visibility = View.GONE
        } else {
            negtiveBn!!.visibility = View.VISIBLE
            columnLineView!!.visibility = View.VISIBLE
        }
        // An input row appears only when its name is non-blank. The hint may still be null, which
        // leaves the field without a hint.
        if (!inputName1.isNullOrBlank()) {
            viewInput1?.visibility = View.VISIBLE
            tvInputName1?.text = inputName1
            editText1?.hint = inputHint1
        } else {
            viewInput1?.visibility = View.GONE
        }
        if (!inputName2.isNullOrBlank()) {
            viewInput2?.visibility = View.VISIBLE
            tvInputName2?.text = inputName2
            editText2?.hint = inputHint2
        } else {
            viewInput2?.visibility = View.GONE
        }
    }

    private var positiveBn: TextView? = null
    private var negtiveBn: TextView? = null
    private var titleTv: TextView? = null
    private var messageTv: TextView? = null
    private var columnLineView: View? = null
    private var messageSpan: SpannableString? = null
    private var title: String? = null
    private var message: String? = null
    private var positive: String? = null
    private var negtive: String? = null
    private var tvInputName1: TextView? = null
    private var editText1: EditText? = null
    private var inputName1: String? = null
    private var inputHint1: String? = null
    private var viewInput1: LinearLayout? = null
    private var viewInput2: LinearLayout? = null
    private var tvInputName2: TextView? = null
    private var editText2: EditText? = null
    private var inputName2: String? = null
    private var inputHint2: String? = null
    private var isSingle = false
    /**
     * getImageResId returns -1 until setImageResId is called.
     */
    private var imageResId = -1
    private var onClickBottomListener: OnClickBottomListener? = null
    private var dismissListener: (() -> Unit)? = null

    /**
     * On the first call, super.show() runs onCreate, which already adds the instance to the list,
     * so the contains check keeps a single entry. Calling refreshView here also pushes setter
     * changes made while the dialog was hidden.
     */
    override fun show() {
        super.show()
        refreshView()
        if (!dialogManager.contains(this)) dialogManager.add(this)
    }


    companion object {
        /**
         * Holds every dialog between onCreate or show and its dismissal. The list is shared by all
         * BaseDialog instances in the process.
         */
        private val dialogManager: ArrayList<BaseDialog> = arrayListOf()
        /**
         * Dismisses each tracked dialog and then empties the list directly, rather than relying on
         * each dismiss listener to remove its own entry.
         */
        fun clear() {
            dialogManager.forEach {
                it.dismiss()
            }
            dialogManager.clear()
        }
    }
}
