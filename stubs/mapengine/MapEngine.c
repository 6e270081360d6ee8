/*
 * Stand-in for the native vector map engine libMapEngine behind com.fenvalio.maps.AndroidJni.
 * It renders no map: it keeps the engine's state (centre, level, size, density, label flag),
 * converts between longitude/latitude and screen pixels with Web Mercator at the scale that
 * TileGrid uses for the same zoom (world width 256 * 2^zoom pixels, zoom = engine level + 1),
 * and paints the registered bitmap one plain colour.
 */
#include <jni.h>
#include <math.h>

#define DRAW_COLOR ((jint) 0xFFF7F3EF)

static jobject bitmap = NULL;
static int width = 0, height = 0;
static float centerLon = 116.40f, centerLat = 39.90f;
static int level = 11;
static float rotate = 0, density = 1;
static int iconSize = 0;
static jboolean showLabel = JNI_TRUE;

static double worldSize(void) {
	return 256.0 * pow(2.0, level + 1);
}

static void toWorld(double lon, double lat, double *x, double *y) {
	double s = sin(lat * M_PI / 180);
	if (s > 0.9999) s = 0.9999;
	if (s < -0.9999) s = -0.9999;
	*x = (0.5 + lon / 360) * worldSize();
	*y = (0.5 - 0.5 * log((1 + s) / (1 - s)) / (2 * M_PI)) * worldSize();
}

static void fromWorld(double x, double y, double *lon, double *lat) {
	*lon = (x / worldSize() - 0.5) * 360;
	*lat = (2 * atan(exp((0.5 - y / worldSize()) * 2 * M_PI)) - M_PI / 2) * 180 / M_PI;
}

static void screenToMap(int px, int py, double *lon, double *lat) {
	double cx, cy;
	toWorld(centerLon, centerLat, &cx, &cy);
	fromWorld(cx + px - width / 2, cy + py - height / 2, lon, lat);
}

static void setBitmap(JNIEnv *env, jobject bmp) {
	if (bitmap != NULL) (*env)->DeleteGlobalRef(env, bitmap);
	bitmap = bmp == NULL ? NULL : (*env)->NewGlobalRef(env, bmp);
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_InitMapEngine(JNIEnv *env, jclass c,
		jstring appPath, jstring staticPath, jstring offlinePath, jint w, jint h) {
	width = w;
	height = h;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_initcallback(JNIEnv *env, jclass c,
		jobject callback, jobject bmp) {
	setBitmap(env, bmp);
	return 0;
}

JNIEXPORT void JNICALL Java_com_fenvalio_maps_AndroidJni_TestMapHeader(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_com_fenvalio_maps_AndroidJni_UnInitMapEngine(JNIEnv *env, jclass c) {
	setBitmap(env, NULL);
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_DrawMap(JNIEnv *env, jclass c) {
	if (bitmap == NULL) return -1;
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID erase = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
	(*env)->CallVoidMethod(env, bitmap, erase, DRAW_COLOR);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_MoveMap(JNIEnv *env, jclass c, jint x, jint y) {
	double lon, lat;
	screenToMap(x, y, &lon, &lat);
	centerLon = (float) lon;
	centerLat = (float) lat;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_CombineDownloadData(JNIEnv *env, jclass c,
		jint tileId, jbyteArray data) {
	return 0;
}

JNIEXPORT void JNICALL Java_com_fenvalio_maps_AndroidJni_OnSizeChange(JNIEnv *env, jclass c,
		jint w, jint h, jobject bmp) {
	width = w;
	height = h;
	setBitmap(env, bmp);
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_SetMapCenter(JNIEnv *env, jclass c, jfloat lon, jfloat lat) {
	centerLon = lon;
	centerLat = lat;
	return 0;
}

JNIEXPORT void JNICALL Java_com_fenvalio_maps_AndroidJni_GetMapCenter(JNIEnv *env, jclass c, jfloatArray out) {
	jfloat lonLat[2] = { centerLon, centerLat };
	(*env)->SetFloatArrayRegion(env, out, 0, 2, lonLat);
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_SetMapScale(JNIEnv *env, jclass c, jint l) {
	level = l;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_GetMapScale(JNIEnv *env, jclass c) {
	return level;
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_SetMapRotate(JNIEnv *env, jclass c, jfloat angle) {
	rotate = angle;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_GetMapRotate(JNIEnv *env, jclass c) {
	return (jint) rotate;
}

JNIEXPORT void JNICALL Java_com_fenvalio_maps_AndroidJni_SetScreenScale(JNIEnv *env, jclass c, jfloat d) {
	density = d;
}

JNIEXPORT jint JNICALL Java_com_fenvalio_maps_AndroidJni_SetPoiIconSize(JNIEnv *env, jclass c, jint size) {
	iconSize = size;
	return 0;
}

JNIEXPORT void JNICALL Java_com_fenvalio_maps_AndroidJni_SetShowLable(JNIEnv *env, jclass c, jboolean show) {
	showLabel = show;
}

JNIEXPORT jboolean JNICALL Java_com_fenvalio_maps_AndroidJni_GetShowLable(JNIEnv *env, jclass c) {
	return showLabel;
}

JNIEXPORT void JNICALL Java_com_fenvalio_maps_AndroidJni_MapToScreen(JNIEnv *env, jclass c,
		jfloatArray lonLat, jintArray pos) {
	jfloat in[2];
	double x, y, cx, cy;
	(*env)->GetFloatArrayRegion(env, lonLat, 0, 2, in);
	toWorld(in[0], in[1], &x, &y);
	toWorld(centerLon, centerLat, &cx, &cy);
	jint out[2] = { (jint) floor(0.5 + x - cx + width / 2), (jint) floor(0.5 + y - cy + height / 2) };
	(*env)->SetIntArrayRegion(env, pos, 0, 2, out);
}

JNIEXPORT void JNICALL Java_com_fenvalio_maps_AndroidJni_ScreenToMap(JNIEnv *env, jclass c,
		jintArray pix, jfloatArray pos) {
	jint in[2];
	double lon, lat;
	(*env)->GetIntArrayRegion(env, pix, 0, 2, in);
	screenToMap(in[0], in[1], &lon, &lat);
	jfloat out[2] = { (jfloat) lon, (jfloat) lat };
	(*env)->SetFloatArrayRegion(env, pos, 0, 2, out);
}

JNIEXPORT void JNICALL Java_com_fenvalio_maps_AndroidJni_SetOfflineMap(JNIEnv *env, jclass c, jobjectArray maps) {
}
