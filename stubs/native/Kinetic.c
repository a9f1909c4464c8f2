/*
 * Stand-in for libKinetic, the native game engine that can't be had here. It defines every native
 * method of KineticNativeInterface with an empty body (JniTest answers 0), so that the Java side
 * loads and runs; the engine's own game logic is not rebuilt. The build compiles it with gcc.
 */
#include <jni.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_jp_co_talrovo_kineticlib_KineticNativeInterface_##name

JNI(void, JniMarketFuncOnSuccessOnLogin)(JNIEnv *env, jobject self) {}
JNI(void, JniMarketFuncOnErrorOnLogin)(JNIEnv *env, jobject self, jstring error) {}
JNI(void, JniMarketFuncOnCancelOnLogin)(JNIEnv *env, jobject self) {}
JNI(void, JniMarketFuncOnSuccessOnLogout)(JNIEnv *env, jobject self) {}
JNI(void, JniMarketFuncOnErrorOnLogout)(JNIEnv *env, jobject self, jstring error) {}
JNI(void, JniMarketFuncOnCancelOnLogout)(JNIEnv *env, jobject self) {}
JNI(void, JniMarketFuncOnSuccessOnDownload)(JNIEnv *env, jobject self) {}
JNI(void, JniMarketFuncOnErrorOnDownload)(JNIEnv *env, jobject self, jstring error) {}
JNI(void, JniMarketFuncOnCancelOnDownload)(JNIEnv *env, jobject self) {}
JNI(void, JniMarketFuncOnSuccessOnPurchaseItem)(JNIEnv *env, jobject self) {}
JNI(void, JniMarketFuncOnErrorOnPurchaseItem)(JNIEnv *env, jobject self, jstring error) {}
JNI(void, JniMarketFuncOnCancelOnPurchaseItem)(JNIEnv *env, jobject self) {}
JNI(void, JniGooglePlayFuncOnFinishOnPurchaseItem)(JNIEnv *env, jobject self, jint resultCode, jstring data) {}
JNI(void, JniGooglePlayFuncOnFinishOnUseItem)(JNIEnv *env, jobject self, jint resultCode, jstring error) {}
JNI(void, JniGooglePlayFuncOnFinishOnGetItemInfo)(JNIEnv *env, jobject self, jint resultCode, jstring recepits) {}
JNI(void, JniGooglePlayFuncOnFinishOnCheckItemInHand)(JNIEnv *env, jobject self, jint resultCode, jint count, jstring recepits) {}
JNI(void, JniMarketFuncOnSuccessOnCheckGamePurchased)(JNIEnv *env, jobject self, jint salesType) {}
JNI(void, JniMarketFuncOnErrorOnCheckGamePurchased)(JNIEnv *env, jobject self, jstring error) {}
JNI(void, JniMarketFuncOnCancelOnCheckGamePurchased)(JNIEnv *env, jobject self) {}
JNI(void, JniMarketFuncOnSuccessOnCheckItemInHand)(JNIEnv *env, jobject self, jint salesType) {}
JNI(void, JniMarketFuncOnErrorOnCheckItemInHand)(JNIEnv *env, jobject self, jstring error) {}
JNI(void, JniMarketFuncOnCancelOnCheckItemInHand)(JNIEnv *env, jobject self) {}
JNI(void, JniMarketFuncOnSuccessOnCheckDownloadCompleted)(JNIEnv *env, jobject self, jint productCount) {}
JNI(void, JniMarketFuncOnErrorOnCheckDownloadCompleted)(JNIEnv *env, jobject self, jstring error) {}
JNI(void, JniMarketFuncOnCancelOnCheckDownloadCompleted)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnSuccessOnAuthorizeToken)(JNIEnv *env, jobject self, jstring accessToken) {}
JNI(void, JniMobageOnErrorOnAuthorizeToken)(JNIEnv *env, jobject self, jint errorCode, jstring errorMessage) {}
JNI(void, JniMobageOnSuccessOnSetRemoteNotificationRequest)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnErrorOnSetRemoteNotificationRequest)(JNIEnv *env, jobject self, jint errorCode, jstring errorMessage) {}
JNI(void, JniMobageOnSuccessOnGetRemoteNotificationRequest)(JNIEnv *env, jobject self, jint isFlag) {}
JNI(void, JniMobageOnErrorOnGetRemoteNotificationRequest)(JNIEnv *env, jobject self, jint errorCode, jstring errorMessage) {}
JNI(void, JniMobageOnSuccessOnLogout)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnCancelOnLogout)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnErrorOnGetCurrentUser)(JNIEnv *env, jobject self, jint errorCode, jstring errorMessage) {}
JNI(void, JniMobageOnSuccessOnGetCurrentUser)(JNIEnv *env, jobject self, jstring ids, jstring nickname, jstring thumbnailUrl, jstring profileUrl, jint level, jint rank, jstring country, jstring language, jint age, jstring gender, jstring tz, jstring locale, jint friendsCount, jint points, jint gamePoints) {}
JNI(void, JniMobageOnInviteSentOnOpenFriendPickerRequest)(JNIEnv *env, jobject self, jobjectArray to) {}
JNI(void, JniMobageOnPickedOnOpenFriendPickerRequest)(JNIEnv *env, jobject self, jobjectArray fids) {}
JNI(void, JniMobageOnDismissOnOpenFriendPickerRequest)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnErrorOnContinueDebitTransaction)(JNIEnv *env, jobject self, jint errorCode, jstring errorMessage) {}
JNI(void, JniMobageOnSuccessOnContinueDebitTransaction)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnCancelOnContinueDebitTransaction)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnDismissOnDocumentLegalRequest)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnDismissOnOpenDocumentContactRequest)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnDismissOnDocumentAgreementRequest)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnDismissOnOpenUserProfileRequest)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnDismissOnOpenPortalRequest)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnLoginError)(JNIEnv *env, jobject self, jint errorCode, jstring errorMessage) {}
JNI(void, JniMobageOnLoginCancel)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageOnLoginComplete)(JNIEnv *env, jobject self) {}
JNI(void, JniMobageShowBankUiOnOpenBankRequest)(JNIEnv *env, jobject self) {}
JNI(void, JniLocationOnSuccess)(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude) {}
JNI(void, JniLocationOnFail)(JNIEnv *env, jobject self) {}
JNI(void, JniSocketIOOnConnect)(JNIEnv *env, jobject self, jint socket) {}
JNI(void, JniSocketIOOnDisconnect)(JNIEnv *env, jobject self, jint socket) {}
JNI(void, JniSocketIOOnReceive)(JNIEnv *env, jobject self, jint socket, jstring message, jobjectArray args, jint callbacks) {}
JNI(void, JniSocketIOOnReceiveWithAckParams)(JNIEnv *env, jobject self, jint socket, jstring protocol, jintArray requests, jobjectArray actions, jobjectArray args, jint callbacks) {}
JNI(void, JniSocketIOOnError)(JNIEnv *env, jobject self, jint socket, jint code, jstring error) {}
JNI(void, JniWebSocketOnOpen)(JNIEnv *env, jobject self, jint socket) {}
JNI(void, JniWebSocketOnOpenError)(JNIEnv *env, jobject self, jint socket, jint server_error_code, jstring error_message) {}
JNI(void, JniWebSocketOnReceiveMessageForText)(JNIEnv *env, jobject self, jint socket, jstring buf) {}
JNI(void, JniWebSocketOnReceiveMessageForBinary)(JNIEnv *env, jobject self, jint socket, jbyteArray buf, jlong len) {}
JNI(void, JniWebSocketOnClose)(JNIEnv *env, jobject self, jint socket) {}
JNI(void, JniWebSocketOnReceivePong)(JNIEnv *env, jobject self, jint socket, jbyteArray buf, jlong len) {}
JNI(void, JniOnEndPurchase)(JNIEnv *env, jobject self, jint result) {}
JNI(void, JniOnEndInputName)(JNIEnv *env, jobject self, jint result, jstring name) {}
JNI(void, JniOnReceiveHeader)(JNIEnv *env, jobject self, jint id, jlong contentlen, jint responseCode, jobjectArray responseHeaders) {}
JNI(void, JniOnReceiveData)(JNIEnv *env, jobject self, jint id, jbyteArray buff, jlong size) {}
JNI(void, JniOnFinishConnect)(JNIEnv *env, jobject self, jint socket) {}
JNI(void, JniOnConnectError)(JNIEnv *env, jobject self, jint socket, jint code, jstring error) {}
JNI(void, JniWebViewOnUrlLoading)(JNIEnv *env, jobject self, jstring url) {}
JNI(void, JniOnInit)(JNIEnv *env, jobject self, jstring extra) {}
JNI(void, JniOnCreate)(JNIEnv *env, jobject self, jint orientation) {}
JNI(void, JniOnStart)(JNIEnv *env, jobject self) {}
JNI(void, JniOnResume)(JNIEnv *env, jobject self) {}
JNI(void, JniOnPause)(JNIEnv *env, jobject self) {}
JNI(void, JniOnStop)(JNIEnv *env, jobject self) {}
JNI(void, JniOnDestroy)(JNIEnv *env, jobject self) {}
JNI(void, JniOnOkOnEditBox)(JNIEnv *env, jobject self, jstring text) {}
JNI(void, JniOnCancelOnEditBox)(JNIEnv *env, jobject self, jstring text) {}
JNI(void, JniOnOkOnEditMsg)(JNIEnv *env, jobject self, jstring text) {}
JNI(void, JniOnCancelOnEditMsg)(JNIEnv *env, jobject self, jstring text) {}
JNI(void, JniOnNewIntentUri)(JNIEnv *env, jobject self, jstring uri) {}
JNI(void, JniOnCreateOptionsMenu)(JNIEnv *env, jobject self) {}
JNI(void, JniOnBootCompleted)(JNIEnv *env, jobject self) {}
JNI(void, JniOnBackPressed)(JNIEnv *env, jobject self) {}
JNI(void, JniOnLowMemory)(JNIEnv *env, jobject self) {}
JNI(jint, JniTest)(JNIEnv *env, jobject self) { return 0; }
JNI(void, JniOnFrame)(JNIEnv *env, jobject self, jlong count) {}
JNI(void, JniOnDrawFrameSoundOnly)(JNIEnv *env, jobject self) {}
JNI(void, JniOnDrawFrame)(JNIEnv *env, jobject self) {}
JNI(void, JniOnSurfaceCreated)(JNIEnv *env, jobject self) {}
JNI(void, JniOnSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height) {}
JNI(void, JniOnTouchEvent)(JNIEnv *env, jobject self, jobject androidevent) {}
