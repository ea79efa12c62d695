/*
 * Library SDRTouch: the natives of lorvoro.tools.BitmapTools.
 *
 * They draw on an android.graphics.Bitmap through its own Java methods (getWidth, getHeight,
 * getPixels, setPixels), called over JNI, so no jnigraphics is needed. Colours come in as RGB 565
 * (ColorTransferFunctionCreator.createCTFRGB_565) and go to the bitmap as opaque ARGB 8888. A level
 * is a float, 0 at the bottom and 1 at the top of the shown range, clamped to 0..1; pixel column x
 * (x < vals) takes the level finterpolators[whichFi + x].
 */
#include <jni.h>
#include <stdlib.h>

typedef struct {
	jint w, h;
	jmethodID getPixels, setPixels;
} bitmap_t;

static int bitmap_open(JNIEnv *env, jobject bitmap, bitmap_t *b)
{
	jclass cls;
	jmethodID getWidth, getHeight;

	if (bitmap == NULL)
		return 0;
	cls = (*env)->GetObjectClass(env, bitmap);
	getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	b->getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
	b->setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	(*env)->DeleteLocalRef(env, cls);
	if (getWidth == NULL || getHeight == NULL || b->getPixels == NULL || b->setPixels == NULL)
		return 0;
	b->w = (*env)->CallIntMethod(env, bitmap, getWidth);
	b->h = (*env)->CallIntMethod(env, bitmap, getHeight);
	return !(*env)->ExceptionCheck(env) && b->w > 0 && b->h > 0;
}

/* rows y .. y + rows - 1 of the bitmap from / to pixels (stride = bitmap width) */
static void bitmap_get(JNIEnv *env, jobject bitmap, const bitmap_t *b, jintArray pixels, jint y, jint rows)
{
	(*env)->CallVoidMethod(env, bitmap, b->getPixels, pixels, 0, b->w, 0, y, b->w, rows);
}

static void bitmap_set(JNIEnv *env, jobject bitmap, const bitmap_t *b, jintArray pixels, jint y, jint rows)
{
	(*env)->CallVoidMethod(env, bitmap, b->setPixels, pixels, 0, b->w, 0, y, b->w, rows);
}

static jint argb_from_565(jshort colour)
{
	unsigned int c = (unsigned short) colour;
	unsigned int r = (c >> 11) & 0x1F, g = (c >> 5) & 0x3F, bl = c & 0x1F;
	return (jint) (0xFF000000u | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (bl << 3 | bl >> 2));
}

/* finterpolators[whichFi + x], clamped to 0..1 (NaN and missing values give 0) */
static float level_at(const jfloat *levels, jsize count, jint whichFi, jint x)
{
	jint i = whichFi + x;
	float l;

	if (levels == NULL || i < 0 || i >= count)
		return 0;
	l = levels[i];
	return l > 1 ? 1 : l >= 0 ? l : 0;
}

JNIEXPORT void JNICALL Java_lorvoro_tools_BitmapTools_fillBitmap(JNIEnv *env, jclass cls,
		jobject bitmap, jint offset, jint width, jshort color)
{
	bitmap_t b;
	jint first, last, row0, rows, i;
	jintArray arr;
	jint *px;
	(void) cls;

	if (!bitmap_open(env, bitmap, &b))
		return;
	/* pixel index = y * bitmap width + x; the run is clipped to the bitmap */
	first = offset < 0 ? 0 : offset;
	last = offset + width;
	if (last > b.w * b.h)
		last = b.w * b.h;
	if (first >= last)
		return;
	row0 = first / b.w;
	rows = (last - 1) / b.w - row0 + 1;
	arr = (*env)->NewIntArray(env, b.w * rows);
	if (arr == NULL)
		return;
	if (first % b.w != 0 || last % b.w != 0)
		bitmap_get(env, bitmap, &b, arr, row0, rows);
	px = (*env)->GetIntArrayElements(env, arr, NULL);
	if (px != NULL) {
		jint argb = argb_from_565(color);
		for (i = first; i < last; i++)
			px[i - row0 * b.w] = argb;
		(*env)->ReleaseIntArrayElements(env, arr, px, 0);
		bitmap_set(env, bitmap, &b, arr, row0, rows);
	}
	(*env)->DeleteLocalRef(env, arr);
}

/* What the two colour-transfer drawers share: the bitmap, an array for all of its pixels, and
   the colours and levels pinned while they draw */
typedef struct {
	bitmap_t b;
	jintArray arr;
	jint *px;
	jshort *colours;
	jfloat *levels;
	jsize ncolours, nlevels;
} ctf_draw_t;

/* opens the bitmap and makes the pixel array; 0 when there is nothing to draw */
static int ctf_open(JNIEnv *env, jobject bitmap, jshortArray ctf, ctf_draw_t *d)
{
	if (ctf == NULL || !bitmap_open(env, bitmap, &d->b))
		return 0;
	d->ncolours = (*env)->GetArrayLength(env, ctf);
	if (d->ncolours == 0)
		return 0;
	d->arr = (*env)->NewIntArray(env, d->b.w * d->b.h);
	return d->arr != NULL;
}

/* pins the colours, the levels and the pixels; 0 when the colours or the pixels could not be had */
static int ctf_pin(JNIEnv *env, jshortArray ctf, jfloatArray finterpolators, ctf_draw_t *d)
{
	d->nlevels = finterpolators == NULL ? 0 : (*env)->GetArrayLength(env, finterpolators);
	d->colours = (*env)->GetShortArrayElements(env, ctf, NULL);
	d->levels = finterpolators == NULL ? NULL : (*env)->GetFloatArrayElements(env, finterpolators, NULL);
	d->px = (*env)->GetIntArrayElements(env, d->arr, NULL);
	return d->colours != NULL && d->px != NULL;
}

/* releases what ctf_pin pinned and sets rows 0 .. rows - 1 of the bitmap from the pixels */
static void ctf_close(JNIEnv *env, jobject bitmap, jshortArray ctf, jfloatArray finterpolators, ctf_draw_t *d, jint rows)
{
	if (d->px != NULL)
		(*env)->ReleaseIntArrayElements(env, d->arr, d->px, 0);
	if (d->levels != NULL)
		(*env)->ReleaseFloatArrayElements(env, finterpolators, d->levels, JNI_ABORT);
	if (d->colours != NULL)
		(*env)->ReleaseShortArrayElements(env, ctf, d->colours, JNI_ABORT);
	bitmap_set(env, bitmap, &d->b, d->arr, 0, rows);
	(*env)->DeleteLocalRef(env, d->arr);
}

JNIEXPORT void JNICALL Java_lorvoro_tools_BitmapTools_drawCtfToBitmap(JNIEnv *env, jclass cls,
		jobject bitmap, jshortArray ctf, jint width, jfloatArray finterpolators, jint whichFi, jint vals)
{
	ctf_draw_t d;
	jint x;
	(void) cls;
	(void) width; /* the bitmap's own width is used */

	if (!ctf_open(env, bitmap, ctf, &d))
		return;
	/* the waterfall moves one row down: the bottom row drops out */
	if (d.b.h > 1) {
		bitmap_get(env, bitmap, &d.b, d.arr, 0, d.b.h - 1);
		bitmap_set(env, bitmap, &d.b, d.arr, 1, d.b.h - 1);
	}
	/* the new line on top */
	if (ctf_pin(env, ctf, finterpolators, &d)) {
		for (x = 0; x < d.b.w; x++) {
			jint idx = x < vals ? (jint) (level_at(d.levels, d.nlevels, whichFi, x) * (d.ncolours - 1)) : 0;
			d.px[x] = argb_from_565(d.colours[idx]);
		}
	}
	ctf_close(env, bitmap, ctf, finterpolators, &d, 1);
}

JNIEXPORT void JNICALL Java_lorvoro_tools_BitmapTools_drawSpectrumWithCtf(JNIEnv *env, jclass cls,
		jobject bitmap, jshortArray spectrum, jint whichFi, jfloatArray finterpolators, jint width,
		jint vals, jshort color)
{
	ctf_draw_t d;
	jint x, y, background;
	(void) cls;
	(void) width; /* the bitmap's own width is used */

	if (!ctf_open(env, bitmap, spectrum, &d))
		return;
	background = argb_from_565(color);
	if (ctf_pin(env, spectrum, finterpolators, &d)) {
		for (x = 0; x < d.b.w; x++) {
			/* column x is filled from row top down to the bottom; the colour of row y tells its
			   height, as in the waterfall */
			jint top = x < vals ? d.b.h - (jint) (level_at(d.levels, d.nlevels, whichFi, x) * d.b.h) : d.b.h;
			for (y = 0; y < d.b.h; y++)
				d.px[y * d.b.w + x] = y < top ? background
						: argb_from_565(d.colours[(jint) ((jlong) (d.b.h - 1 - y) * d.ncolours / d.b.h)]);
		}
	}
	ctf_close(env, bitmap, spectrum, finterpolators, &d, d.b.h);
}
