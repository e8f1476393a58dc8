/*
 * HomeActivity shows one catalog document on a home screen, with its thumbnail, read, download and
 * download-again buttons, and a progress bar. When online, onCreate loads cached documents and
 * asks the view model for settings. A settings result triggers loadDocuments, and the documents
 * observer stores the results and redraws the screen through dataSourceUpdated. Downloads run
 * through the view model with this activity as the DocumentDownloadCallback, and its progress,
 * success and failure methods switch button states and save the status. When offline, an alert
 * repeats until the device is connected or the user chooses to work from cached data.
 */
package com.evmerix.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evmerix.R
import com.evmerix.core.AppConstants
import com.evmerix.core.Enum.DownloadStatus
import com.evmerix.ds.Settings
import com.evmerix.ds.realm.RLMDocument
import com.evmerix.ds.realm.RLMDocumentDetails
import com.evmerix.viewModels.DataWrapper
import com.evmerix.viewModels.HomeViewModel
import com.evmerix.web.ImageDownloader
import com.evmerix.web.downloaders.DocumentDownloader
import io.realm.Realm
import io.realm.RealmResults
import java.io.File

class HomeActivity : BaseActivity(), DocumentDownloader.DocumentDownloadCallback{

    //Property
    private var homeViewModel: HomeViewModel? = null
    /**
     * Only the first element is used by every screen path; it stays null until the first documents
     * emission, so button taps before that do nothing.
     */
    private var documents: RealmResults<RLMDocument>? = null
    /**
     * Request code passed with each viewer launch from gotoDocumentViewer.
     */
    private val REQUEST_CODE_VIEWER: Int = 1;


    /**
     * The progress dialog shown here stays up through the settings and documents loads, and is
     * hidden by the documents observer or by a settings error.
     */
    private fun refreshItems(){
        if(this.isNetworkConnected()){
            this.showProgressDialog("Loading..")
            homeViewModel?.loadSettings()
        }else{
            this.hideProgressDialog()
            showOfflineAlert()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        this.setTitleView()

        // The provider scopes the view model to this activity, so it outlives configuration
        // changes such as rotation.
        this.homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

        configureSubview()
        // Observers are attached before initialDocumentDownload starts any load.
        configureViewModel()

        this.initialDocumentDownload()
    }

    private fun configureSubview(){

        // The bar stays hidden until downloadDocument or a progress callback makes it visible.
        findViewById<ProgressBar>(R.id.documentProgressBar)?.visibility  = View.GONE
        findViewById<Button>(R.id.readButton)?.setText(R.string.home_view_button)
        findViewById<Button>(R.id.readButton)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                documents?.firstOrNull()?.let {
                    viewDocumentWithID(it.docID, 0)
                }
            }
        })

        findViewById<Button>(R.id.downloadButton)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                documents?.firstOrNull()?.let {
                    // A document that is already downloaded opens directly; otherwise
                    // downloadDocument decides between fetching it and handling the offline case.
                    if(it.downloadStatus == DownloadStatus.downloaded){
                        viewDocumentWithID(it.docID, 0)
                    }else{
                        downloadDocument(it)
                    }
                }
            }
        })

        findViewById<Button>(R.id.downloadAgain)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                documents?.firstOrNull()?.let {
                    // Online, local files are deleted before the new download starts, so a fresh
                    // copy is fetched; offline they stay for the viewer.
                    if(isNetworkConnected()) it.deleteFiles()
                    downloadDocument(it)
                }
            }
        })

    }

    /**
     * The observers form a chain: a settings emission with data starts the documents load, and a
     * documents emission fills the screen.
     */
    private fun configureViewModel(){

        this.homeViewModel?.appSettingsObservable()?.observe(this, object :Observer<DataWrapper<Settings>>{
            override fun onChanged(it: DataWrapper<Settings>?) {
                // The progress dialog is left up here because the documents load that follows is
                // what hides it.
                if(it != null && it.data != null){
                    homeViewModel?.loadDocuments();
                }
                // Data and throwable are checked separately, so a wrapper that carries both would
                // start the documents load and also show an error.
                it?.throwable?.let {
                    hideProgressDialog()
                    onErrorAlert(it.message ?: "Please try again later",false)
                }
            }

        })

        this.homeViewModel?.documentsObservable()?.observe(this, object : Observer<DataWrapper<RealmResults<RLMDocument>>>{
            override fun onChanged(it: DataWrapper<RealmResults<RLMDocument>>?) {
                // Hidden on every emission, whether it carries data, an error or neither.
                hideProgressDialog()
                it?.data?.let {
                    this@HomeActivity.documents = it
                    AppConstants.longInfo("documents${documents}")
                    this@HomeActivity.dataSourceUpdated()
                }
                it?.throwable?.let {
                    onErrorAlert(it.message ?: "Please try again later",false)
                }
            }

        })

        this.homeViewModel?.updateListeners(this)

    }

    /**
     * If the thumbnail file is missing, the image is cleared and downloadThumb is called; its
     * success calls this method again, which now finds the file and decodes it. For example, on a
     * first run the image starts empty and is filled when the download completes.
     */
    private fun dataSourceUpdated(){

        this.documents?.firstOrNull()?.let {
            if(File(it.thumbImagePath).exists()){
                val bitmap = BitmapFactory.decodeFile(it.thumbImagePath)
                val drawable = BitmapDrawable(resources, bitmap)
                findViewById<ImageView>(R.id.documentImageView)?.setImageDrawable(drawable)
            }else{
                findViewById<ImageView>(R.id.documentImageView)?.setImageDrawable(null)
                downloadThumb(it)
            }
        }

        // Runs after the thumbnail branch; with no documents it does nothing, because the sync
        // method also starts from firstOrNull.
        this.syncDocumentDownloadStateWithUI()

    }

    /**
     * When online, both buttons are disabled and the bar is shown before the view model starts the
     * download; only the failure and success callbacks enable them again. When offline, an already
     * downloaded document still opens in the viewer.
     */
    private fun downloadDocument(document: RLMDocument){
        if(this.isNetworkConnected()){
            findViewById<ProgressBar>(R.id.documentProgressBar)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.downloadButton)?.isEnabled = false
            findViewById<Button>(R.id.downloadAgain)?.isEnabled = false
            this.setDownloadButtonTitle(DownloadStatus.downloading)
            this.homeViewModel!!.downloadDocument(document, this)
        }else{
            if(document.downloadStatus == DownloadStatus.downloaded){
                this.gotoDocumentViewer(document.docID, 0)
            }else{
                this.showOfflineAlert()
            }
        }
    }

    private fun downloadThumb( document: RLMDocument){
        // The file is written to thumbImagePath, the same path dataSourceUpdated checks, and the
        // download reads from thumpURL.
        ImageDownloader().downloadImage(document.thumbImagePath, document.thumpURL, object : ImageDownloader.ImageListener{
            override fun onSuccess() {
               this@HomeActivity.dataSourceUpdated()
            }

            // A failure is only logged, so the image stays empty until the next dataSourceUpdated.
            override fun onFailure(error: String) {
                Log.e("onFailure", "=====")
            }

        })
    }

    private fun gotoDocumentViewer(documentID:String, selectedPage:Int){

        val intent = Intent(this, DocumentViewerActivity::class.java)
        intent.putExtra("document_id", documentID)
        intent.putExtra("selectedPage", selectedPage)
        // The slide transition is applied after the start request so it animates this launch.
        startActivityForResult(intent, REQUEST_CODE_VIEWER)
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

    }


    /**
     * When offline, nothing is loaded here; cached documents appear only if the user taps Work
     * Offline. When online, cached documents load first so the screen has content while
     * refreshItems fetches fresh data.
     */
    private fun initialDocumentDownload(){

        if(!this.isNetworkConnected()){
            this.showOfflineAlert()
        }else{

            loadCachedData();

            refreshItems()
        }

    }

    private fun loadCachedData(){
        homeViewModel?.loadCachedDocuments()
    }


    /**
     * When refresh is true, dismissing the alert runs refreshItems again; every call in this class
     * passes false, so the alert only closes.
     */
    private fun onErrorAlert(message: String, refresh:Boolean){
        showAlert("Ceiling-Wall Solutions Catalog", message, object : Callback{

            override fun onAlertDialogAction() {
                if(refresh){
                    refreshItems()
                }
            }

        })
    }
    private fun onItemsLoadComplete(){
        hideProgressDialog()
    }

    /**
     * Null and any status other than downloading or downloaded both give the plain download title;
     * for example, not_downloaded shows home_document_download_title.
     */
    private fun setDownloadButtonTitle(downloadStatus: DownloadStatus?){
        if(downloadStatus == null){
            findViewById<Button>(R.id.downloadButton)?.setText(R.string.home_document_download_title);
            return
        }


        findViewById<Button>(R.id.downloadButton)?.let{
            val title = when(downloadStatus){
                DownloadStatus.downloading ->{
                    R.string.home_document_downloading_title
                }
                DownloadStatus.downloaded->{
                    R.string.home_document_downloaded_title
                }
                else ->{
                    R.string.home_document_download_title
                }
            }
            it.setText(title)
        }
    }
    /**
     * A fresh dialog is built on each call; OK checks connectivity again and, if still offline,
     * shows another alert, so the prompt repeats until the device is online or Work Offline is
     * chosen.
     */
    private fun showOfflineAlert(){

        var dialog = AlertDialog.Builder(this).create()
        dialog.setTitle("No Connectivity");
        dialog.setMessage("Without an internet connection this application has limited functionality. Please connect to the internet and click OK")
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", object: DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                if((this@HomeActivity).isNetworkConnected()){
                    this@HomeActivity.refreshItems()
                }else{
                    this@HomeActivity.showOfflineAlert()
                }
                di?.dismiss()
            }
        })
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Work Offline", object: DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                // Loads only cached documents, with no settings refresh and no progress dialog.
                this@HomeActivity.loadCachedData();
                di?.dismiss()
            }
        })

        dialog.show()
    }

    /**
     * Brings the button title, the download-again visibility and the bar progress in line with the
     * stored fields of the first document.
     */
    private fun syncDocumentDownloadStateWithUI(){
        this.documents?.firstOrNull()?.let {

            this.setDownloadButtonTitle(it.downloadStatus)

            // Download again is shown only for documents whose isDocumentUpdated flag is set.
            findViewById<Button>(R.id.downloadAgain)?.visibility = if(it.isDocumentUpdated) View.VISIBLE else View.GONE
            findViewById<ProgressBar>(R.id.documentProgressBar)?.progress = it.downloadProgress.toInt()
        };
    }

    /**
     * An ID that the view model cannot resolve does nothing. When offline, the alert is shown and
     * the viewer is not opened, even for a document already downloaded. When online, details are
     * fetched and saved before the viewer opens.
     */
    private fun viewDocumentWithID(documentID: String, selectedPage:Int){
        this@HomeActivity.homeViewModel?.getDocumentByID(documentID)?.let {document ->
            if(!this.isNetworkConnected()){
                this.showOfflineAlert()
                return
            }
            showProgressDialog("Loading..")
            this@HomeActivity.homeViewModel?.getDocumentDetailsObservable(document.catalogName, document.docID)?.observe(this, object : Observer<DataWrapper<RLMDocumentDetails>>{
                override fun onChanged(it: DataWrapper<RLMDocumentDetails>?) {
                    hideProgressDialog()
                    it?.data?.let {documentDetails->

                        homeViewModel?.saveDocumentDetails(documentDetails, documentID)
                        // The viewer is opened only after saveDocumentDetails has been called for
                        // this document ID.
                        gotoDocumentViewer(document.docID, selectedPage)

                    }
                    it?.throwable?.let {throwable ->
                        onErrorAlert(throwable.message ?: "Please try again later", false)
                    }
                }

            })

        }
    }


    /**
     * Puts the screen back to a state where the user can retry, saves not_downloaded with progress
     * 0, and drops the downloader before showing the failure message.
     */
    override fun onDocumentDownloadFailure(fail: String?, document: RLMDocument?) {
        findViewById<ProgressBar>(R.id.documentProgressBar)?.visibility = View.GONE
        findViewById<Button>(R.id.downloadButton)?.isEnabled = true
        findViewById<Button>(R.id.downloadAgain)?.isEnabled = true

        AppConstants.longInfo("document download failure${fail}")
        this@HomeActivity.homeViewModel!!.saveDownloadStatus(document, DownloadStatus.not_downloaded, 0)
        this@HomeActivity.homeViewModel!!.removeDownloaderForDocument(document)

        this.setDownloadButtonTitle(DownloadStatus.not_downloaded);

        onErrorAlert(fail ?: "Please try again later", false)
    }

    /**
     * Reapplies the downloading state on every update, so the screen stays correct even when a
     * download started before this screen was shown.
     */
    override fun onDocumentDownloadProgress(document: RLMDocument?, downloadProgress: Short) {
        findViewById<ProgressBar>(R.id.documentProgressBar)?.visibility = View.VISIBLE
        findViewById<Button>(R.id.downloadButton)?.isEnabled = false
        findViewById<Button>(R.id.downloadAgain)?.isEnabled = false
        this.setDownloadButtonTitle(DownloadStatus.downloading)

        AppConstants.longInfo("docs${downloadProgress}")
        AppConstants.longInfo("document download progress${downloadProgress}.toInt()")
        // The progress is stored twice: once through the view model and once by the direct Realm
        // write below on the same document object.
        this@HomeActivity.homeViewModel!!.saveDownloadStatus(document, DownloadStatus.downloading, downloadProgress)
        // The use block closes the default Realm instance after the transaction commits.
        Realm.getDefaultInstance().use { db -> db.executeTransaction { document?.downloadProgress = downloadProgress } }
        // The Short progress is widened for the ProgressBar; for example, 42 sets the bar to 42.
        findViewById<ProgressBar>(R.id.documentProgressBar)?.progress = downloadProgress.toInt()
    }

    override fun onDocumentDownloadSuccess(document: RLMDocument?) {
        findViewById<ProgressBar>(R.id.documentProgressBar)?.visibility = View.GONE
        findViewById<Button>(R.id.downloadButton)?.isEnabled = true
        findViewById<Button>(R.id.downloadAgain)?.isEnabled = true
        // Progress is reset to 0 with the downloaded status; once that status is stored, the
        // download button opens the viewer instead of downloading again.
        this@HomeActivity.homeViewModel!!.saveDownloadStatus(document, DownloadStatus.downloaded, 0)
        this@HomeActivity.homeViewModel!!.removeDownloaderForDocument(document)
        this.setDownloadButtonTitle(DownloadStatus.downloaded);

    }




}
