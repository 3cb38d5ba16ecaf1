/*
 * Stand-in for the app's native "mp3lame" library (the LAME MP3 encoder built for Android, not
 * served by any registry), for the JVM that runs the app here. It keeps the JNI entry points of
 * view.VoiceActivity, view.AudioRecordActivity, view.util.MP3Encoder and pad.WeChatActivity:
 * initEncoder keeps the
 * sample rate and channel count, encodeFile turns the recorded raw 16-bit PCM (written high byte
 * first by DataOutputStream) into a playable PCM WAVE file at the target path and returns 0, or -1
 * when a file cannot be read or written; destroyEncoder forgets the settings. No MP3 coding.
 * Built as libmp3lame.so for the host (see the README).
 */
#include <jni.h>
#include <stdio.h>

static int rate = 16000;
static int channels = 1;

static void put32(unsigned char *p, unsigned int v) {
	p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

static void put16(unsigned char *p, unsigned int v) {
	p[0] = v & 0xff; p[1] = (v >> 8) & 0xff;
}

static jint encode(JNIEnv *env, jstring source, jstring target) {
	const char *src = (*env)->GetStringUTFChars(env, source, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, target, NULL);
	FILE *in = fopen(src, "rb");
	FILE *out = in ? fopen(dst, "wb") : NULL;
	jint result = -1;
	if (in && out) {
		unsigned char header[44] = "RIFF\0\0\0\0WAVEfmt \0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0data";
		unsigned char sample[2], swapped[2];
		unsigned int bytes = 0;
		fwrite(header, 1, 44, out);
		while (fread(sample, 1, 2, in) == 2) {
			swapped[0] = sample[1];
			swapped[1] = sample[0];
			fwrite(swapped, 1, 2, out);
			bytes += 2;
		}
		put32(header + 4, 36 + bytes);
		put32(header + 16, 16);
		put16(header + 20, 1);
		put16(header + 22, channels);
		put32(header + 24, rate);
		put32(header + 28, rate * channels * 2);
		put16(header + 32, channels * 2);
		put16(header + 34, 16);
		put32(header + 40, bytes);
		fseek(out, 0, SEEK_SET);
		fwrite(header, 1, 44, out);
		result = ferror(out) ? -1 : 0;
	}
	if (in) fclose(in);
	if (out && fclose(out) != 0) result = -1;
	(*env)->ReleaseStringUTFChars(env, source, src);
	(*env)->ReleaseStringUTFChars(env, target, dst);
	return result;
}

/* view.VoiceActivity and view.AudioRecordActivity: (mode, sampleRate, bitRate, channels, quality) */
JNIEXPORT void JNICALL Java_com_calvivik_view_VoiceActivity_initEncoder(JNIEnv *env, jobject self,
		jint mode, jint sampleRate, jint bitRate, jint numChannels, jint quality) {
	rate = sampleRate;
	channels = numChannels;
}

JNIEXPORT jint JNICALL Java_com_calvivik_view_VoiceActivity_encodeFile(JNIEnv *env, jobject self, jstring source, jstring target) {
	return encode(env, source, target);
}

JNIEXPORT void JNICALL Java_com_calvivik_view_VoiceActivity_destroyEncoder(JNIEnv *env, jobject self) {
	rate = 16000;
	channels = 1;
}

JNIEXPORT void JNICALL Java_com_calvivik_view_AudioRecordActivity_initEncoder(JNIEnv *env, jobject self,
		jint mode, jint sampleRate, jint bitRate, jint numChannels, jint quality) {
	rate = sampleRate;
	channels = numChannels;
}

JNIEXPORT jint JNICALL Java_com_calvivik_view_AudioRecordActivity_encodeFile(JNIEnv *env, jobject self, jstring source, jstring target) {
	return encode(env, source, target);
}

JNIEXPORT void JNICALL Java_com_calvivik_view_AudioRecordActivity_destroyEncoder(JNIEnv *env, jobject self) {
	rate = 16000;
	channels = 1;
}

/* view.util.MP3Encoder: (numChannels, sampleRate, bitRate, mode, quality) */
JNIEXPORT void JNICALL Java_com_calvivik_view_util_MP3Encoder_initEncoder(JNIEnv *env, jobject self,
		jint numChannels, jint sampleRate, jint bitRate, jint mode, jint quality) {
	rate = sampleRate;
	channels = numChannels;
}

JNIEXPORT jint JNICALL Java_com_calvivik_view_util_MP3Encoder_encodeFile(JNIEnv *env, jobject self, jstring source, jstring target) {
	return encode(env, source, target);
}

JNIEXPORT void JNICALL Java_com_calvivik_view_util_MP3Encoder_destroyEncoder(JNIEnv *env, jobject self) {
	rate = 16000;
	channels = 1;
}

/* pad.WeChatActivity (the pad shell's chat): (channels, sampleRate, bitrate, mode, quality) */
JNIEXPORT void JNICALL Java_com_calvivik_pad_WeChatActivity_initEncoder(JNIEnv *env, jobject self,
		jint numChannels, jint sampleRate, jint bitRate, jint mode, jint quality) {
	rate = sampleRate;
	channels = numChannels;
}

JNIEXPORT jint JNICALL Java_com_calvivik_pad_WeChatActivity_encodeFile(JNIEnv *env, jobject self, jstring source, jstring target) {
	return encode(env, source, target);
}

JNIEXPORT void JNICALL Java_com_calvivik_pad_WeChatActivity_destroyEncoder(JNIEnv *env, jobject self) {
	rate = 16000;
	channels = 1;
}
