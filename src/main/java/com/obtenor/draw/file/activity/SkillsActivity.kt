/*
 * Shows the skills page with a back button that finishes the activity, and destroys its web view
 * when the activity is destroyed.
 */
package com.obtenor.draw.file.activity

import android.os.Bundle
import android.view.View
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.views.SkillsWebView

class SkillsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skills)

        findViewById<View>(R.id.back)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    override fun onDestroy() {
        // Looked up and destroyed before super.onDestroy runs.
        findViewById<SkillsWebView>(R.id.content)?.destroyWebView()
        super.onDestroy()
    }
}
