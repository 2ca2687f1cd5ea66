/*
 * Shows a full-screen WebView and loads each URL that the view model's startUrl emits. An empty
 * value loads the current domain's root instead.
 */
package app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import androidx.lifecycle.viewModelScope
import app.viewmodel.MainViewModel
import kotlinx.coroutines.launch
import platform.DomainManager

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        val viewModel = MainViewModel(application)
        viewModel.viewModelScope.launch {
            viewModel.startUrl.collect { url -> webView.loadUrl(url.ifEmpty { "https://${DomainManager.currentDomain}/" }) }
        }
    }
}
