/*
 * Screen that shows activity_skills with a back button that finishes it, and that tears down its
 * SkillsWebView when destroyed.
 */
package com.obtenor.board.file.activity

import android.os.Bundle
import android.view.View
import com.obtenor.board.BaseActivity
import com.obtenor.board.R
import com.obtenor.board.views.SkillsWebView

class SkillsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skills)

        findViewById<View>(R.id.back)?.setOnClickListener {
            this@SkillsActivity.finish()
        }
    }

    override fun onDestroy() {
        // The web view is destroyed before super.onDestroy(), while it can still be found by id.
        findViewById<SkillsWebView>(R.id.content)?.destroyWebView()
        super.onDestroy()
    }
}
