/*
 * Stand-in for libupSig, the native signature library that both XSignatureUtils classes load
 * (com.unionpay.client.mpos.widget.signature and com.unionpay.client.mpos.sdk.widget). The
 * original can't be had; this one does the same job with Debian's libjbig (JBIG-KIT).
 *
 * int bmp2jbig(String bmpPath, String pbmPath, String jbigPath)
 *   reads the BMP that BitmapToBMP wrote (uncompressed, 1, 8, 24 or 32 bits per pixel),
 *   thresholds it to 1 bit (dark = black), writes it as a raw PBM (P4) to pbmPath, then encodes
 *   that bitmap as a JBIG BIE (jbg_enc_*, default options) to jbigPath.
 *   Returns 0 on success, 1 when the BMP can't be read or isn't a supported BMP, 2 when the PBM
 *   can't be written, 3 when the JBIG file can't be written, 4 when memory runs out.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libupSig.so stubs/native/upsig.c -ljbig
 */
#include <jni.h>
#include <jbig.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned long le16(const unsigned char *p)
{
	return (unsigned long) p[0] | ((unsigned long) p[1] << 8);
}

static unsigned long le32(const unsigned char *p)
{
	return (unsigned long) p[0] | ((unsigned long) p[1] << 8) | ((unsigned long) p[2] << 16)
		| ((unsigned long) p[3] << 24);
}

/* Luminance of a blue, green, red triple, 0..255 */
static int luma(int b, int g, int r)
{
	return (r * 299 + g * 587 + b * 114) / 1000;
}

static unsigned char *read_file(const char *path, long *size)
{
	FILE *f = fopen(path, "rb");
	unsigned char *data;
	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) != 0 || (*size = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0) {
		fclose(f);
		return NULL;
	}
	data = malloc(*size > 0 ? *size : 1);
	if (data != NULL && fread(data, 1, *size, f) != (size_t) *size) {
		free(data);
		data = NULL;
	}
	fclose(f);
	return data;
}

/*
 * Turns the BMP in data into a 1-bit bitmap, rows top to bottom, MSB first, 1 = black.
 * Returns 0, or 1 for a malformed or unsupported BMP, 4 when out of memory.
 */
static int bmp_to_bitmap(const unsigned char *data, long size, unsigned long *width,
		unsigned long *height, unsigned char **bitmap)
{
	unsigned long offset, header, w, bpp, compression, colors, stride, row, x;
	long h;
	int top_down, i;
	int palette_luma[256];
	unsigned char *out;
	size_t line;

	if (size < 54 || data[0] != 'B' || data[1] != 'M')
		return 1;
	offset = le32(data + 10);
	header = le32(data + 14);
	if (header < 40 || 14 + header > (unsigned long) size)
		return 1;
	w = le32(data + 18);
	h = (long) (int) le32(data + 22);
	bpp = le16(data + 28);
	compression = le32(data + 30);
	colors = le32(data + 46);
	if (w == 0 || h == 0 || compression != 0)
		return 1;
	if (bpp != 1 && bpp != 8 && bpp != 24 && bpp != 32)
		return 1;
	top_down = h < 0;
	if (top_down)
		h = -h;

	/* Palette entries (blue, green, red, reserved) follow the info header */
	if (bpp <= 8) {
		unsigned long max = 1UL << bpp;
		if (colors == 0 || colors > max)
			colors = max;
		for (i = 0; i < 256; i++)
			palette_luma[i] = 255;
		for (i = 0; i < (int) colors; i++) {
			const unsigned char *p = data + 14 + header + 4 * i;
			if (p + 4 > data + size)
				return 1;
			palette_luma[i] = luma(p[0], p[1], p[2]);
		}
	}

	stride = ((w * bpp + 31) / 32) * 4;
	if (offset > (unsigned long) size || stride * (unsigned long) h > (unsigned long) size - offset)
		return 1;

	line = (w + 7) / 8;
	out = calloc(line * (unsigned long) h, 1);
	if (out == NULL)
		return 4;
	for (row = 0; row < (unsigned long) h; row++) {
		/* BMP rows run bottom to top unless the height is negative */
		const unsigned char *src = data + offset
				+ stride * (top_down ? row : (unsigned long) h - 1 - row);
		unsigned char *dst = out + line * row;
		for (x = 0; x < w; x++) {
			int y;
			if (bpp == 1)
				y = palette_luma[(src[x >> 3] >> (7 - (x & 7))) & 1];
			else if (bpp == 8)
				y = palette_luma[src[x]];
			else
				y = luma(src[x * (bpp / 8)], src[x * (bpp / 8) + 1], src[x * (bpp / 8) + 2]);
			if (y < 128)
				dst[x >> 3] |= 0x80 >> (x & 7);
		}
	}
	*width = w;
	*height = (unsigned long) h;
	*bitmap = out;
	return 0;
}

/* jbg_enc_out's output callback; a failed write shows up in ferror afterwards */
static void write_out(unsigned char *start, size_t len, void *file)
{
	fwrite(start, 1, len, (FILE *) file);
}

static int convert(const char *bmp_path, const char *pbm_path, const char *jbig_path)
{
	long size = 0;
	unsigned char *data, *bitmap = NULL;
	unsigned long w = 0, h = 0;
	struct jbg_enc_state state;
	FILE *f;
	int ret;

	data = read_file(bmp_path, &size);
	if (data == NULL)
		return 1;
	ret = bmp_to_bitmap(data, size, &w, &h, &bitmap);
	free(data);
	if (ret != 0)
		return ret;

	f = fopen(pbm_path, "wb");
	if (f == NULL) {
		free(bitmap);
		return 2;
	}
	fprintf(f, "P4\n%lu %lu\n", w, h);
	fwrite(bitmap, 1, ((w + 7) / 8) * h, f);
	ret = ferror(f) ? 2 : 0;
	if (fclose(f) != 0)
		ret = 2;
	if (ret != 0) {
		free(bitmap);
		return ret;
	}

	f = fopen(jbig_path, "wb");
	if (f == NULL) {
		free(bitmap);
		return 3;
	}
	jbg_enc_init(&state, w, h, 1, &bitmap, write_out, f);
	jbg_enc_out(&state);
	jbg_enc_free(&state);
	ret = ferror(f) ? 3 : 0;
	if (fclose(f) != 0)
		ret = 3;
	free(bitmap);
	return ret;
}

static jint bmp2jbig(JNIEnv *env, jstring bmp, jstring pbm, jstring jbig)
{
	const char *bmp_path, *pbm_path, *jbig_path;
	jint ret;

	if (bmp == NULL || pbm == NULL || jbig == NULL)
		return 1;
	bmp_path = (*env)->GetStringUTFChars(env, bmp, NULL);
	pbm_path = (*env)->GetStringUTFChars(env, pbm, NULL);
	jbig_path = (*env)->GetStringUTFChars(env, jbig, NULL);
	if (bmp_path == NULL || pbm_path == NULL || jbig_path == NULL)
		ret = 4;
	else
		ret = convert(bmp_path, pbm_path, jbig_path);
	if (bmp_path != NULL)
		(*env)->ReleaseStringUTFChars(env, bmp, bmp_path);
	if (pbm_path != NULL)
		(*env)->ReleaseStringUTFChars(env, pbm, pbm_path);
	if (jbig_path != NULL)
		(*env)->ReleaseStringUTFChars(env, jbig, jbig_path);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_unionpay_client_mpos_widget_signature_XSignatureUtils_bmp2jbig(
		JNIEnv *env, jobject self, jstring bmp, jstring pbm, jstring jbig)
{
	return bmp2jbig(env, bmp, pbm, jbig);
}

JNIEXPORT jint JNICALL Java_com_unionpay_client_mpos_sdk_widget_XSignatureUtils_bmp2jbig(
		JNIEnv *env, jobject self, jstring bmp, jstring pbm, jstring jbig)
{
	return bmp2jbig(env, bmp, pbm, jbig);
}
