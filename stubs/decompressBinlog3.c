/*
 * Stand-in for the native log decompressor "decompressBinlog3" that decompressJNI loads.
 * The real decoder of the boards' binary logs can't be had; this one reads the log that
 * ED_conn.acqure_log stored from a device (the stand-in device writes one record a line,
 * "seq=<n> time=<ms> value=<v>") and writes out_dir/out_file in the asked format:
 *   json: a list of {"seq":..,"time":..,"value":..} objects, one per record
 *   xml: <log seq=".." time="..">value</log> elements, one per record, inside <ETLOG>
 *   default (cts): "seq time value" lines; kcts: "[time] seq: value" lines
 * It returns the number of records. Built into libdecompressBinlog3.so by the pom.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_SkyBlue_LCP_EDLoggingControl_LogDecompressor_decompressJNI_decompressBinlog3(
	JNIEnv *env, jobject self, jstring in_file, jstring out_file, jstring format, jstring out_dir, jint no_remove_file)
{
	const char *in_name = (*env)->GetStringUTFChars(env, in_file, NULL);
	const char *out_name = (*env)->GetStringUTFChars(env, out_file, NULL);
	const char *type = (*env)->GetStringUTFChars(env, format, NULL);
	const char *dir = (*env)->GetStringUTFChars(env, out_dir, NULL);
	char path[4096], line[1024];
	long seq, time, value;
	int count = 0;
	int json = strcmp(type, "json") == 0, xml = strcmp(type, "xml") == 0, kcts = strcmp(type, "kcts") == 0;

	snprintf(path, sizeof path, "%s/%s", dir, out_name);
	FILE *in = fopen(in_name, "r");
	FILE *out = fopen(path, "w");
	if (out != NULL) {
		if (json) fputs("[\n", out);
		if (xml) fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ETLOG>\n", out);
		while (in != NULL && fgets(line, sizeof line, in) != NULL) {
			if (sscanf(line, "seq=%ld time=%ld value=%ld", &seq, &time, &value) != 3) continue;
			if (json) fprintf(out, "%s{\"seq\":\"%ld\",\"time\":\"%ld\",\"value\":\"%ld\"}", count ? ",\n" : "", seq, time, value);
			else if (xml) fprintf(out, "<log seq=\"%ld\" time=\"%ld\">%ld</log>\n", seq, time, value);
			else if (kcts) fprintf(out, "[%ld] %ld: %ld\n", time, seq, value);
			else fprintf(out, "%ld %ld %ld\n", seq, time, value);
			count++;
		}
		if (json) fputs("\n]\n", out);
		if (xml) fputs("</ETLOG>\n", out);
		fclose(out);
	}
	if (in != NULL) fclose(in);
	(*env)->ReleaseStringUTFChars(env, in_file, in_name);
	(*env)->ReleaseStringUTFChars(env, out_file, out_name);
	(*env)->ReleaseStringUTFChars(env, format, type);
	(*env)->ReleaseStringUTFChars(env, out_dir, dir);
	return count;
}
