/*
 * Declares the native entry points of the Kinetic library, which the static initializer loads when
 * the class is first initialized, and holds the KineticJavaInterface built for the engine. Calling
 * these methods passes results and events into native code: store and service outcomes, location
 * fixes, socket, WebSocket and HTTP events, lifecycle and input events, and frame and surface
 * notifications. No method here has a Java body; every call goes straight into the loaded library.
 */
package jp.co.talrovo.kineticlib;

import org.apache.http.Header;

/**
 * A native method is bound by class, name and parameter types, so renaming or moving this class,
 * or changing any declaration here, must be matched in the library.
 */
public class KineticNativeInterface {
    /**
     * Runs once, when the class is initialized; if the library cannot be found, loadLibrary throws
     * UnsatisfiedLinkError and the class cannot be used.
     */
    static
    {
        System.loadLibrary("Kinetic");
    }
    
    /**
     * Market operations report through a success, error and cancel triple, with the error variant
     * carrying a message string.
     */
    public native void JniMarketFuncOnSuccessOnLogin();
    public native void JniMarketFuncOnErrorOnLogin(String error);
    public native void JniMarketFuncOnCancelOnLogin();

    public native void JniMarketFuncOnSuccessOnLogout();
    public native void JniMarketFuncOnErrorOnLogout(String error);
    public native void JniMarketFuncOnCancelOnLogout();

    public native void JniMarketFuncOnSuccessOnDownload();
    public native void JniMarketFuncOnErrorOnDownload(String error);
    public native void JniMarketFuncOnCancelOnDownload();

    public native void JniMarketFuncOnSuccessOnPurchaseItem();
    public native void JniMarketFuncOnErrorOnPurchaseItem(String error);
    public native void JniMarketFuncOnCancelOnPurchaseItem();

    /**
     * These report through a single finish call with an int result code and a string payload
     * instead of a triple.
     */
    public native void JniGooglePlayFuncOnFinishOnPurchaseItem(int resultCode, String data);

    public native void JniGooglePlayFuncOnFinishOnUseItem(int resultCode, String error);

    public native void JniGooglePlayFuncOnFinishOnGetItemInfo(int resultCode, String recepits);

    public native void JniGooglePlayFuncOnFinishOnCheckItemInHand(int resultCode, int count, String recepits);

    /**
     * Here the success variant passes one int value.
     */
    public native void JniMarketFuncOnSuccessOnCheckGamePurchased(int salesType);
    public native void JniMarketFuncOnErrorOnCheckGamePurchased(String error);
    public native void JniMarketFuncOnCancelOnCheckGamePurchased();

    public native void JniMarketFuncOnSuccessOnCheckItemInHand(int salesType);
    public native void JniMarketFuncOnErrorOnCheckItemInHand(String error);
    public native void JniMarketFuncOnCancelOnCheckItemInHand();

    public native void JniMarketFuncOnSuccessOnCheckDownloadCompleted(int productCount);
    public native void JniMarketFuncOnErrorOnCheckDownloadCompleted(String error);
    public native void JniMarketFuncOnCancelOnCheckDownloadCompleted();

    /**
     * These service calls report failures as an int error code plus a message rather than a
     * message alone.
     */
    public native void JniMobageOnSuccessOnAuthorizeToken(String accessToken);
    public native void JniMobageOnErrorOnAuthorizeToken(int errorCode, String errorMessage);

    public native void JniMobageOnSuccessOnSetRemoteNotificationRequest();
    public native void JniMobageOnErrorOnSetRemoteNotificationRequest(int errorCode, String errorMessage);


    public native void JniMobageOnSuccessOnGetRemoteNotificationRequest(int isFlag);
    public native void JniMobageOnErrorOnGetRemoteNotificationRequest(int errorCode, String errorMessage);

    public native void JniMobageOnSuccessOnLogout();
    public native void JniMobageOnCancelOnLogout();

    public native void JniMobageOnErrorOnGetCurrentUser(int errorCode, String errorMessage);
    /**
     * The user record arrives flattened into fifteen positional arguments, so their order must
     * match the native function exactly.
     */
    public native void JniMobageOnSuccessOnGetCurrentUser(String ids,String nickname,String thumbnailUrl,String profileUrl,int level,int rank,String country,String language,int age,String gender,String tz,String locale,int friendsCount,int points,int gamePoints);

    public native void JniMobageOnInviteSentOnOpenFriendPickerRequest(String[] to);
    public native void JniMobageOnPickedOnOpenFriendPickerRequest(String[] fids);
    public native void JniMobageOnDismissOnOpenFriendPickerRequest();


    public native void JniMobageOnErrorOnContinueDebitTransaction(int errorCode, String errorMessage);
    public native void JniMobageOnSuccessOnContinueDebitTransaction();
    public native void JniMobageOnCancelOnContinueDebitTransaction();

    public native void JniMobageOnDismissOnDocumentLegalRequest();
    public native void JniMobageOnDismissOnOpenDocumentContactRequest();
    public native void JniMobageOnDismissOnDocumentAgreementRequest();
    public native void JniMobageOnDismissOnOpenUserProfileRequest();
    public native void JniMobageOnDismissOnOpenPortalRequest();

    public native void JniMobageOnLoginError(int errorCode, String errorMessage);
    public native void JniMobageOnLoginCancel();
    public native void JniMobageOnLoginComplete();

    public native void JniMobageShowBankUiOnOpenBankRequest();


    public native void JniLocationOnSuccess(double latitude,double longitude);
    public native void JniLocationOnFail();

    public native void JniSocketIOOnConnect(int socket);
    public native void JniSocketIOOnDisconnect(int socket);
    public native void JniSocketIOOnReceive(int socket, String message, Object[] args, int callbacks);
    public native void JniSocketIOOnReceiveWithAckParams(int socket, String protocol, int[] requests, String[] actions, Object[] args, int callbacks);
    public native void JniSocketIOOnError(int socket, int code, String error);

    public native void JniWebSocketOnOpen(int socket);
    public native void JniWebSocketOnOpenError(int socket, int server_error_code, String error_message);
    public native void JniWebSocketOnReceiveMessageForText(int socket, String buf);
    /**
     * Binary payloads pass the array together with a separate long length.
     */
    public native void JniWebSocketOnReceiveMessageForBinary(int socket, byte[] buf, long len);
    public native void JniWebSocketOnClose(int socket);
    public native void JniWebSocketOnReceivePong(int socket, byte[] buf, long len);

    public native void JniOnEndPurchase(int result);
    public native void JniOnEndInputName(int result, String name);

    /**
     * Response headers and data are reported by separate calls that share the same int id; headers
     * use the Apache HttpClient Header type.
     */
    public native void JniOnReceiveHeader(int id, long contentlen, int responseCode, Header[] responseHeaders);

    public native void JniOnReceiveData(int id, byte[] buff, long size);

    public native void JniOnFinishConnect(int socket);

    public native void JniOnConnectError(int socket, int code, String error);

    public native void JniWebViewOnUrlLoading(String url);

    public native void JniOnInit(String extra);
    public native void JniOnCreate(int orientation);
    public native void JniOnStart();
    public native void JniOnResume();
    public native void JniOnPause();
    public native void JniOnStop();
    public native void JniOnDestroy();

    /**
     * Edit box and message results pass the text on both OK and cancel.
     */
    public native void JniOnOkOnEditBox(String text);
    public native void JniOnCancelOnEditBox(String text);
    public native void JniOnOkOnEditMsg(String text);
    public native void JniOnCancelOnEditMsg(String text);
    public native void JniOnNewIntentUri(String uri);
    public native void JniOnCreateOptionsMenu();
    public native void JniOnBootCompleted();
    public native void JniOnBackPressed();
    public native void JniOnLowMemory();
    /**
     * The only native method here that returns a value.
     */
    public native int JniTest();

    /**
     * The frame calls take no surface arguments; only JniOnSurfaceChanged reports a width and
     * height.
     */
    public native void JniOnFrame(long count);
    public native void JniOnDrawFrameSoundOnly();
    public native void JniOnDrawFrame();

    public native void JniOnSurfaceCreated();
    public native void JniOnSurfaceChanged(int width, int height);

    public native void JniOnTouchEvent(Object androidevent);


    /**
     * Public, and assigned only by the constructor within this class.
     */
    public KineticJavaInterface m_java_interface = null;

    /**
     * Creating an instance first initializes the class, so the library is already loaded when this
     * constructor runs.
     */
    public KineticNativeInterface(KineticEngine engine) {
        this.m_java_interface = new KineticJavaInterface(engine); // こいつに各Javaクラスへのインターフェイスが入っている
    }
}
