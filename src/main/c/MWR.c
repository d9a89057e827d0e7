/*
 * libMWR: the native side of MWRNativeLib. It caches lightning strikes and storm reports in
 * memory and answers queries for the markers within bounds at a map zoom.
 *
 * Rules of the queries:
 * - Bounds are in degrees, minimum and maximum latitude then longitude; a minimum longitude above
 *   the maximum means the bounds cross the 180th meridian.
 * - Strike times are ms since the epoch; a query returns the strikes at or after its startTime.
 * - Markers are clustered: at the given zoom the web-mercator world is cut into cells of
 *   CLUSTER_PIXELS square, and each cell shows one marker (the newest strike, or the report
 *   written first).
 * - A query returns at most maxClustered markers, newest strikes first.
 * All calls come from one worker thread (MWRLightningStrikeClusterer.getWorker).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define CLUSTER_PIXELS 24.0

typedef struct {
	double lat, lon;
	jlong time;
} Strike;

typedef struct {
	jint id;
	double lat, lon;
} Report;

static Strike *strikes;
static int strikeCount, strikeCapacity;
static Report *reports;
static int reportCount, reportCapacity;

static void *grow(void *array, int *capacity, int needed, size_t size)
{
	if (needed > *capacity) {
		*capacity = needed * 2;
		array = realloc(array, *capacity * size);
	}
	return array;
}

static int inBounds(double lat, double lon, double minlat, double maxlat, double minlon, double maxlon)
{
	if (lat < minlat || lat > maxlat)
		return 0;
	if (minlon <= maxlon)
		return lon >= minlon && lon <= maxlon;
	return lon >= minlon || lon <= maxlon;
}

/* The cluster cell of a point at the zoom, as one number. */
static long long cell(double lat, double lon, float zoom)
{
	double cells = 256.0 * pow(2.0, zoom) / CLUSTER_PIXELS;
	double s = sin(fmax(-85.05112878, fmin(85.05112878, lat)) * M_PI / 180.0);
	long long x = (long long) floor((lon + 180.0) / 360.0 * cells);
	long long y = (long long) floor((0.5 - log((1.0 + s) / (1.0 - s)) / (4.0 * M_PI)) * cells);
	return (y << 32) + x;
}

/* True, noting the cell, unless one of the taken markers is in that cell. */
static int takeOnePerCell(long long *cells, int taken, long long c)
{
	for (int i = 0; i < taken; i++) {
		if (cells[i] == c)
			return 0;
	}
	cells[taken] = c;
	return 1;
}

static int newestFirst(const void *a, const void *b)
{
	jlong ta = ((const Strike *) a)->time, tb = ((const Strike *) b)->time;
	return (ta < tb) - (ta > tb);
}

JNIEXPORT void JNICALL Java_com_valteno_android_weatherradio_MWRNativeLib_lightningCachePurge(JNIEnv *env, jclass cls)
{
	strikeCount = 0;
	reportCount = 0;
}

/* The cache lives in memory, so the index starts empty and the database path is not needed. */
JNIEXPORT void JNICALL Java_com_valteno_android_weatherradio_MWRNativeLib_lightningCacheInit(JNIEnv *env, jclass cls, jstring cacheDbPath)
{
	Java_com_valteno_android_weatherradio_MWRNativeLib_lightningCachePurge(env, cls);
}

/* Adds the strikes of the Set that the cache does not hold yet. */
JNIEXPORT void JNICALL Java_com_valteno_android_weatherradio_MWRNativeLib_lightningCacheWriteStrikes(JNIEnv *env, jclass cls, jobject set)
{
	jclass iterableClass = (*env)->FindClass(env, "java/lang/Iterable");
	jclass iteratorClass = (*env)->FindClass(env, "java/util/Iterator");
	jclass strikeClass = (*env)->FindClass(env, "com/valteno/android/common/maps/lightning/WDTLightningStrike");
	if (iterableClass == NULL || iteratorClass == NULL || strikeClass == NULL)
		return;
	jmethodID hasNext = (*env)->GetMethodID(env, iteratorClass, "hasNext", "()Z");
	jmethodID next = (*env)->GetMethodID(env, iteratorClass, "next", "()Ljava/lang/Object;");
	jfieldID latField = (*env)->GetFieldID(env, strikeClass, "latitude", "D");
	jfieldID lonField = (*env)->GetFieldID(env, strikeClass, "longitude", "D");
	jfieldID timeField = (*env)->GetFieldID(env, strikeClass, "time", "J");
	jobject iterator = (*env)->CallObjectMethod(env, set,
			(*env)->GetMethodID(env, iterableClass, "iterator", "()Ljava/util/Iterator;"));

	/* A Java exception ends the write and is thrown to the caller. */
	while (!(*env)->ExceptionCheck(env)) {
		jboolean more = (*env)->CallBooleanMethod(env, iterator, hasNext);
		if ((*env)->ExceptionCheck(env) || !more)
			return;
		jobject item = (*env)->CallObjectMethod(env, iterator, next);
		if ((*env)->ExceptionCheck(env))
			return;
		Strike strike = {
			(*env)->GetDoubleField(env, item, latField),
			(*env)->GetDoubleField(env, item, lonField),
			(*env)->GetLongField(env, item, timeField)
		};
		(*env)->DeleteLocalRef(env, item);
		int known = 0;
		for (int i = 0; i < strikeCount && !known; i++) {
			known = strikes[i].lat == strike.lat && strikes[i].lon == strike.lon && strikes[i].time == strike.time;
		}
		if (!known) {
			strikes = grow(strikes, &strikeCapacity, strikeCount + 1, sizeof(Strike));
			strikes[strikeCount++] = strike;
		}
	}
}

/* Adds the reports of the list; a report whose identifier is cached replaces the cached one. */
JNIEXPORT void JNICALL Java_com_valteno_android_weatherradio_MWRNativeLib_lightningCacheWriteReports(JNIEnv *env, jclass cls, jobject list)
{
	jclass listClass = (*env)->FindClass(env, "java/util/List");
	jclass reportClass = (*env)->FindClass(env, "com/valteno/android/common/feeds/datamodel/weather/WDTStormReport");
	if (listClass == NULL || reportClass == NULL)
		return;
	jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
	jmethodID getIdentifier = (*env)->GetMethodID(env, reportClass, "getIdentifier", "()I");
	jmethodID getLatitude = (*env)->GetMethodID(env, reportClass, "getLatitude", "()D");
	jmethodID getLongitude = (*env)->GetMethodID(env, reportClass, "getLongitude", "()D");
	jint size = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, listClass, "size", "()I"));

	/* A Java exception ends the write and is thrown to the caller. */
	for (jint n = 0; n < size && !(*env)->ExceptionCheck(env); n++) {
		jobject item = (*env)->CallObjectMethod(env, list, get, n);
		if ((*env)->ExceptionCheck(env))
			return;
		Report report;
		report.id = (*env)->CallIntMethod(env, item, getIdentifier);
		if (!(*env)->ExceptionCheck(env))
			report.lat = (*env)->CallDoubleMethod(env, item, getLatitude);
		if (!(*env)->ExceptionCheck(env))
			report.lon = (*env)->CallDoubleMethod(env, item, getLongitude);
		(*env)->DeleteLocalRef(env, item);
		if ((*env)->ExceptionCheck(env))
			return;
		int i = 0;
		while (i < reportCount && reports[i].id != report.id)
			i++;
		if (i == reportCount) {
			reports = grow(reports, &reportCapacity, reportCount + 1, sizeof(Report));
			reportCount++;
		}
		reports[i] = report;
	}
}

JNIEXPORT jobject JNICALL Java_com_valteno_android_weatherradio_MWRNativeLib_getReportMarkersForBounds(JNIEnv *env, jclass cls,
		jdouble minlat, jdouble maxlat, jdouble minlon, jdouble maxlon, jfloat zoom, jint maxClustered)
{
	int limit = maxClustered > 0 ? maxClustered : 0;
	jint *ids = malloc((limit + 1) * sizeof(jint));
	long long *cells = malloc((limit + 1) * sizeof(long long));
	int count = 0;

	for (int i = 0; i < reportCount && count < limit; i++) {
		Report *r = &reports[i];
		if (inBounds(r->lat, r->lon, minlat, maxlat, minlon, maxlon) && takeOnePerCell(cells, count, cell(r->lat, r->lon, zoom)))
			ids[count++] = r->id;
	}

	jobject result = NULL;
	jclass dataClass = (*env)->FindClass(env, "com/valteno/android/common/maps/stormreport/WDTStormReportData");
	jintArray idArray = (*env)->NewIntArray(env, count);
	if (dataClass != NULL && idArray != NULL) {
		(*env)->SetIntArrayRegion(env, idArray, 0, count, ids);
		result = (*env)->NewObject(env, dataClass, (*env)->GetMethodID(env, dataClass, "<init>", "([I)V"), idArray);
	}
	free(ids);
	free(cells);
	return result;
}

JNIEXPORT jobject JNICALL Java_com_valteno_android_weatherradio_MWRNativeLib_getLightningMarkersForBounds(JNIEnv *env, jclass cls,
		jdouble minlat, jdouble maxlat, jdouble minlon, jdouble maxlon, jfloat zoom, jlong startTime, jint maxClustered)
{
	int limit = maxClustered > 0 ? maxClustered : 0;
	Strike *found = malloc((strikeCount + 1) * sizeof(Strike));
	int candidates = 0;
	for (int i = 0; i < strikeCount; i++) {
		if (strikes[i].time >= startTime && inBounds(strikes[i].lat, strikes[i].lon, minlat, maxlat, minlon, maxlon))
			found[candidates++] = strikes[i];
	}
	qsort(found, candidates, sizeof(Strike), newestFirst);

	double *lats = malloc((limit + 1) * sizeof(double));
	double *lons = malloc((limit + 1) * sizeof(double));
	double *times = malloc((limit + 1) * sizeof(double));
	long long *cells = malloc((limit + 1) * sizeof(long long));
	int count = 0;
	for (int i = 0; i < candidates && count < limit; i++) {
		if (takeOnePerCell(cells, count, cell(found[i].lat, found[i].lon, zoom))) {
			lats[count] = found[i].lat;
			lons[count] = found[i].lon;
			times[count] = (double) found[i].time;
			count++;
		}
	}

	jobject result = NULL;
	jclass dataClass = (*env)->FindClass(env, "com/valteno/android/common/maps/lightning/WDTLightningStrikeData");
	jdoubleArray latArray = (*env)->NewDoubleArray(env, count);
	jdoubleArray lonArray = (*env)->NewDoubleArray(env, count);
	jdoubleArray timeArray = (*env)->NewDoubleArray(env, count);
	if (dataClass != NULL && latArray != NULL && lonArray != NULL && timeArray != NULL) {
		(*env)->SetDoubleArrayRegion(env, latArray, 0, count, lats);
		(*env)->SetDoubleArrayRegion(env, lonArray, 0, count, lons);
		(*env)->SetDoubleArrayRegion(env, timeArray, 0, count, times);
		result = (*env)->NewObject(env, dataClass, (*env)->GetMethodID(env, dataClass, "<init>", "([D[D[D)V"),
				latArray, lonArray, timeArray);
	}
	free(found);
	free(lats);
	free(lons);
	free(times);
	free(cells);
	return result;
}
