/*
 * Hosts a local web interface in a WebView and passes its JSON requests to SchoolFiles on one
 * background thread, sending replies and update notices back through a message port. Pages are
 * served from app assets under a made-up https host, and the page cannot load anything else.
 * Sign-in opens the school portal in a second WebView inside a dialog and keeps trying to bind a
 * session; once binding succeeds, the dialog closes and the files are opened with the chosen alias
 * and passphrase. A 10-second foreground sync loop and a periodic job keep data current, and
 * staying paused for a minute calls files.lock and clears cookies.
 */
package za.co.cyririx.submissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * A single thread runs every SchoolFiles call from dispatch, the sync loop, binding, import and
   * export in the order they were submitted, and keeps that work off the main thread.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Dialogs, WebView calls and port messages must run on the main thread, so worker code posts
   * them through this handler.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  WebView ui;
  /**
   * The app's end of the channel to the page stays null until index.html finishes loading, so
   * replies and update notices sent before then are dropped.
   */
  WebMessagePort port;
  SchoolFiles files;
  Dialog login;
  WebView school;
  boolean syncing=false, stopped=false;
  /**
   * These flags are read on both the main thread and the worker. binding stops bind attempts from
   * overlapping, and loading or preparing makes signIn refuse while files are being opened.
   */
  volatile boolean loading=false, binding=false, unlocking=false, preparing=false, destroyed=false;
  /**
   * The picker result arrives later in onActivityResult, so the target folder or file is kept here
   * until then; a second import or export request replaces it.
   */
  String importParent="", exportId=""; int exportVersion=0;
  long stopTime=0;
  // Periodic foreground sync; reschedules itself every 10 seconds.
  final Runnable loop=new Runnable() { public void run(){ if(!syncing && !stopped){ syncing=true; worker.submit(()->{ try{files.sync();}catch(Exception ignored){}finally{ syncing=false; changed();} }); } handler.postDelayed(this,10000);} };
  @Override public void onCreate(Bundle s){ super.onCreate(s);
    getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,android.view.WindowManager.LayoutParams.FLAG_SECURE);
    files=SchoolFiles.get(this); files.screenUnlocked=false; loading=false;
    ui=new WebView(this); ui.setBackgroundColor(0xFFF1F8FA); ui.getSettings().setJavaScriptEnabled(true); ui.getSettings().setAllowFileAccess(false); ui.getSettings().setAllowContentAccess(false); ui.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); ui.getSettings().setSaveFormData(false);
    ui.setWebViewClient(new WebViewClient(){
      // Only the app's own UI page gets a channel; ports[1] is handed to the page in a
      // "manzo-bind" message restricted to the local origin.
      public void onPageFinished(WebView v,String u){ if(!u.equals("https://submissions.local/ui/index.html"))return;
        WebMessagePort[] ports=ui.createWebMessageChannel(); port=ports[0];
        // Messages are parsed on the main thread and handled on the worker; JSON that fails to
        // parse is dropped without a reply, so the page gets no id to match.
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback(){public void onMessage(WebMessagePort p,WebMessage m){ try{JSONObject r=new JSONObject(m.getData()); worker.submit(()->dispatch(r));}catch(Exception ignored){}}});
        ui.postWebMessage(new WebMessage("manzo-bind",new WebMessagePort[]{ports[1]}),Uri.parse("https://submissions.local")); }
      // Any request to another host gets an empty body, so the UI page cannot reach the network.
      public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){ Uri u=r.getUrl(); if(!("https".equals(u.getScheme())&&"submissions.local".equals(u.getHost()))) return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
        // The leading slash is dropped to form the asset name, e.g. "/ui/app.js" opens asset
        // "ui/app.js" as JavaScript; an unknown extension is served as HTML, and a missing asset
        // gets a 404.
        String p=u.getPath(); if(p==null||p.contains("..")) return null; try{return new WebResourceResponse(p.endsWith(".js")?"application/javascript":p.endsWith(".css")?"text/css":p.endsWith(".png")?"image/png":"text/html","UTF-8",getAssets().open(p.substring(1)));}catch(IOException e){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",null,new ByteArrayInputStream(new byte[0]));} }
      // Returning true cancels every navigation the page starts, so it stays on index.html.
      public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return true;}
    });
    // Returning true means the app handles the confirm, so exactly one of r.confirm or r.cancel
    // must run or the page's script stays blocked; closing the dialog with Back or outside it
    // cancels.
    ui.setWebChromeClient(new WebChromeClient(){ public boolean onJsConfirm(WebView v,String u,String m,JsResult r){ new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("Continue",(d,w)->r.confirm()).setNegativeButton("Cancel",(d,w)->r.cancel()).setOnCancelListener((d)->r.cancel()).show(); return true; } });
    // The first sync runs 5 seconds after creation, and the loop repeats every 10 seconds after
    // that.
    setContentView(ui); ui.loadUrl("https://submissions.local/ui/index.html"); CookieManager.getInstance().removeAllCookies(null); handler.postDelayed(loop,5000); schedule();
  }
  /**
   * Job id 41 is fixed, so scheduling it on every create replaces the same job; 900000 ms is a
   * 15-minute period and any network type is accepted.
   */
  void schedule(){ ((JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(41,new ComponentName(this,SyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000).build()); }
  void changed(){ handler.post(()->{ if(port!=null) try{port.postMessage(new WebMessage("{\"update\":true}"));}catch(Exception ignored){} }); }
  /**
   * Builds {"id":n,"error":"..."} on failure or {"id":n,"result":...} on success; a null result is
   * stored as JSON null so the result key is always present.
   */
  void reply(int id,Object result,String error){ handler.post(()->{ try{JSONObject r=new JSONObject().put("id",id); if(error!=null)r.put("error",error); else r.put("result",result==null?JSONObject.NULL:result); if(port!=null)port.postMessage(new WebMessage(r.toString()));}catch(Exception ignored){} }); }
  /**
   * Runs on the worker. A missing id becomes 0, and actions that need the screen are posted to the
   * main thread while the reply goes out at once.
   */
  void dispatch(JSONObject r){ int id=r.optInt("id"); try{String a=r.getString("action");JSONObject args=r.optJSONObject("args");if(args==null)args=new JSONObject(); Object result=null; if(a.equals("state"))result=files.view().put("loading",loading);
    else if(a.equals("signin")){JSONObject signInArgs=args; handler.post(()->signIn(signInArgs));}
    else if(a.equals("settings")) files.setSettings(args);
    else if(a.equals("continue")) handler.post(this::continuePersonal);
    else if(a.equals("unlock")) files.unlock(args.optString("alias"),args.optString("password"));
    else if(a.equals("lock")){files.lock(); handler.post(()->CookieManager.getInstance().removeAllCookies(null));}
    else if(a.equals("pause")) files.paused=!files.paused;
    else if(a.equals("sync")) files.sync();
    else if(a.equals("import")){files.node(args.getString("id")); importParent=args.getString("id"); handler.post(()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true),100));}
    else if(a.equals("open")||a.equals("export")){JSONObject n=files.node(args.getString("id")); exportId=n.getString("id"); exportVersion=args.optInt("versionId"); String name=n.getString("name"); handler.post(()->new AlertDialog.Builder(this).setTitle("Export a copy").setMessage("The exported file will be outside your protected teacher vault.").setPositiveButton("Export",(d,w)->startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,name),101)).setNegativeButton("Cancel",null).show());}
    else if(a.equals("recoveries")) result=SchoolFiles.obj("items",files.editRecoveries());
    else if(a.equals("recover")) result=SchoolFiles.obj("id",files.recoverEdit(args.getString("id")));
    else if(a.equals("history")) result=files.api("history",SchoolFiles.obj("id",files.node(args.getString("id")).getString("id")),"GET");
    else if(a.equals("copy")){JSONObject n=files.node(args.getString("id")); files.saveFile(args.getString("parentId"),args.optString("name",n.getString("name")),files.content(n.getString("id"),0),"");}
    else if(Arrays.asList("mkdir","rename","move","trash","restore").contains(a)) result=files.metadata(a,args.getString("id"),args); else throw new Exception("Unknown file action");
    // Each success sends an update notice after the reply so the page refreshes; an exception with
    // no message gets a fallback text.
    reply(id,result,null); changed(); }catch(Exception e){reply(id,null,e.getMessage()==null?"Unable to complete this file action":e.getMessage());} }
  /**
   * Rejects a blank alias or a passphrase shorter than 12 characters. The dialog is built only
   * after cookies are cleared, so the portal starts with no session; role "management" picks that
   * portal and any other value picks the teacher portal.
   */
  void signIn(JSONObject args){ if(loading||preparing)return; if(login!=null&&login.isShowing())return; if(args.optString("alias").trim().isEmpty()||args.optString("password").length()<12){ showError("Choose an account label and an offline passphrase of at least 12 characters."); return;} files.lock(); CookieManager.getInstance().removeAllCookies((ok)->{ String target="https://school-portal.example/login/?portal="+(args.optString("role").equals("management")?"management":"teacher"); LoginNavigation gate=new LoginNavigation(target); login=new Dialog(this,android.R.style.Theme_Material_Light_NoActionBar);
      FrameLayout root=new FrameLayout(this); TextView status=new TextView(this); status.setText("Connecting to school sign-in…"); status.setGravity(Gravity.CENTER); school=new WebView(this); school.setVisibility(View.INVISIBLE); root.addView(school,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); root.addView(status,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); school.getSettings().setJavaScriptEnabled(true); school.getSettings().setDomStorageEnabled(true); school.getSettings().setAllowFileAccess(false); school.getSettings().setAllowContentAccess(false); school.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); CookieManager.getInstance().setAcceptThirdPartyCookies(school,false);
      school.setWebViewClient(new WebViewClient(){
        // A main-frame navigation is cancelled and turned into a bind attempt; a subframe request
        // goes ahead only if its scheme and host are exactly the portal origin.
        public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ if(r.isForMainFrame()){attemptBind(args); return true;} String o=r.getUrl().getScheme()+"://"+r.getUrl().getHost(); return !"https://school-portal.example".equals(o); }
        // This callback runs off the main thread, so attemptBind is posted to the handler; a
        // main-frame load the gate refuses is replaced with a placeholder page.
        public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){ if(r.isForMainFrame()&&!gate.allowInitial(r.getUrl().toString())){handler.post(()->attemptBind(args)); return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream("<html><body>Loading files and folders…</body></html>".getBytes(StandardCharsets.UTF_8)));} return null; }
        public void onPageStarted(WebView v,String u,Bitmap i){v.setVisibility(View.INVISIBLE);status.setVisibility(View.VISIBLE);} public void onPageFinished(WebView v,String u){
          // The portal is shown only when the teacher login button exists in this same WebView;
          // otherwise, and after every finished page, a bind is tried.
          v.evaluateJavascript("!!document.getElementById('mm_teacher_login_btn')",(result)->{if(school==v&&"true".equals(result)){status.setVisibility(View.GONE);v.setVisibility(View.VISIBLE);}else attemptBind(args);}); attemptBind(args);} });
      // Dismissing the dialog destroys the portal WebView and clears login, which ends the retry
      // loop and makes a bind still in progress stop before opening files.
      login.setContentView(root); login.setOnDismissListener((d)->{if(school!=null)school.destroy();school=null;login=null;}); login.show(); school.loadUrl(target);
      // While the dialog is showing, binding is retried every 3 seconds.
      handler.postDelayed(new Runnable(){public void run(){if(destroyed||login==null||!login.isShowing())return;attemptBind(args);handler.postDelayed(this,3000);}},3000); });
  }
  /**
   * Duplicate calls are dropped while a bind is running. A 401 or 403 means no session yet and is
   * ignored so the retries continue. If the dialog closed while binding ran, the result is
   * dropped; otherwise the flags are raised, the dialog is dismissed and files.open runs, and the
   * finally block clears all three flags.
   */
  void attemptBind(JSONObject args){ if(binding||destroyed) return; binding=true; worker.submit(()->{try{JSONObject s=files.bind(args.optString("role","teacher")); if(login==null||destroyed)return; preparing=true; loading=true; files.status="Loading files and folders…"; handler.post(()->{if(login!=null)login.dismiss();}); changed(); files.open(s,args.optString("alias"),args.optString("password"));}catch(SchoolFiles.ServerError e){ if(e.code==401||e.code==403)return; files.status=e.getMessage(); changed();}catch(Exception e){files.status=e.getMessage();changed();}finally{binding=false;preparing=false;loading=false;changed();}});}
  void continuePersonal(){}
  void showError(String text){handler.post(()->new AlertDialog.Builder(this).setMessage(text).setPositiveButton("OK",null).show());}
  /**
   * Result 102 clears the unlocking and loading flags whether it succeeds or not. Import (100)
   * reads every item in ClipData, or the single data Uri if there is none. Export (101) opens the
   * target with "wt" so existing content is cut before the body is written. Errors are shown in a
   * dialog.
   */
  @Override protected void onActivityResult(int code,int result,Intent data){ super.onActivityResult(code,result,data); if(code==102){ if(result==Activity.RESULT_OK) worker.submit(()->{try{files.unlock("","");}catch(Exception e){files.status=e.getMessage();}finally{unlocking=false;loading=false;changed();}}); else{unlocking=false;loading=false;changed();} return;} if(result!=RESULT_OK||data==null)return; worker.submit(()->{try{ if(code==100){if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();i++)importUri(data.getClipData().getItemAt(i).getUri()); else if(data.getData()!=null)importUri(data.getData());} else if(code==101&&data.getData()!=null){byte[] body=files.content(exportId,exportVersion); try(OutputStream o=getContentResolver().openOutputStream(data.getData(),"wt")){if(o==null)throw new IOException("Export destination unavailable");o.write(body);}} changed(); }catch(Exception e){showError(e.getMessage());}});}
  /**
   * The name stays "Document" when the provider returns no row. Size is checked against the
   * reported size and again while reading, since the reported size can be missing; the limit is
   * 100*1024*1024 = 104857600 bytes, and the whole file is held in memory.
   */
  void importUri(Uri u)throws Exception{String name="Document"; try(Cursor c=getContentResolver().query(u,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)){if(c!=null&&c.moveToFirst()){name=c.getString(0);if(c.getLong(1)>100*1024*1024)throw new IOException("File exceeds school upload limit");}} try(InputStream in=getContentResolver().openInputStream(u)){if(in==null)throw new IOException("Cannot read selected file");ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1){out.write(b,0,n);if(out.size()>100*1024*1024)throw new IOException("File exceeds school upload limit");}files.saveFile(importParent,name,out.toByteArray(),"");}}
  /**
   * Pausing again resets stopTime, so an earlier timer sees less than 60000 ms elapsed and does
   * nothing; only an unbroken minute away runs the lock.
   */
  @Override protected void onPause(){super.onPause();stopped=true;stopTime=System.currentTimeMillis(); handler.postDelayed(()->{ if(stopped&&System.currentTimeMillis()-stopTime>=60000)worker.submit(()->{files.lock(); CookieManager.getInstance().removeAllCookies(null);changed();});},60000);} 
  /**
   * onDestroy sets destroyed before removing all handler callbacks, so the sync loop, bind retries
   * and any late bind result all stop, and dismisses the sign-in dialog, which destroys the
   * portal WebView; Back closes the sign-in dialog if open, otherwise it clicks
   * the page's 'up' element.
   */
  @Override protected void onResume(){super.onResume();stopped=false;changed();} @Override public void onBackPressed(){ if(login!=null){login.dismiss();return;} ui.evaluateJavascript("document.getElementById('up').click()",null);} @Override protected void onDestroy(){ destroyed=true; handler.removeCallbacksAndMessages(null); worker.shutdown(); if(login!=null)login.dismiss(); if(port!=null)port.close(); if(ui!=null)ui.destroy(); super.onDestroy(); }
}
