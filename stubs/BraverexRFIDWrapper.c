/*
 * Stand-in for the Braverex RFID reader and its Windows driver DLLs (BraverexRFIDWrapper.dll over
 * PFXRFID.DLL), which cannot be had on Linux: a JNI library for braverex.BraverexRFIDWrapper that
 * simulates one reader. A card lies on the reader while the file card.mfd exists in the working
 * directory: a 1024-byte MIFARE Classic 1K dump (64 blocks of 16 bytes; block 0 bytes 0-3 are the
 * UID, byte 5 the SAK; block 3 bytes 0-5 are key A of sector 0).
 * Every call returns 0 for success and 1 for failure, as the Java comments say.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define CARD_FILE	"card.mfd"
#define CARD_SIZE	1024
#define BLOCKS		64
#define BLOCK_SIZE	16
#define KEY_SIZE	6

/** openReader calls less closeReader calls: the reader is open while this is above 0 */
static int opened;

/** The connected card's dump, and whether key A has unlocked its blocks */
static jbyte card[CARD_SIZE];
static int connected;
static int unlocked;

/**
 * Read card.mfd into dump
 * @return 0 when the file holds a whole card, 1 else
 */
static int loadCard(jbyte *dump)
{
	FILE *file = fopen(CARD_FILE, "rb");
	size_t size;
	char extra;

	if (file == NULL)
	{
		return 1;
	}
	size = fread(dump, 1, CARD_SIZE, file);
	size += fread(&extra, 1, 1, file);
	fclose(file);
	return size != CARD_SIZE;
}

/** Whether block n of the connected card may be read or written */
static int blockOpen(jint n)
{
	return unlocked && n >= 0 && n < BLOCKS;
}

JNIEXPORT jint JNICALL Java_braverex_BraverexRFIDWrapper_openReader(JNIEnv *env, jobject self)
{
	opened++;
	return 0;
}

JNIEXPORT jint JNICALL Java_braverex_BraverexRFIDWrapper_closeReader(JNIEnv *env, jobject self)
{
	if (opened <= 0)
	{
		return 1;
	}
	opened--;
	return 0;
}

JNIEXPORT jint JNICALL Java_braverex_BraverexRFIDWrapper_cardType(JNIEnv *env, jobject self)
{
	return connected ? (unsigned char) card[5] : -1;
}

JNIEXPORT jint JNICALL Java_braverex_BraverexRFIDWrapper_connectCard(JNIEnv *env, jobject self)
{
	connected = opened > 0 && loadCard(card) == 0;
	unlocked = 0;
	return !connected;
}

JNIEXPORT jint JNICALL Java_braverex_BraverexRFIDWrapper_disconnect(JNIEnv *env, jobject self)
{
	if (!connected)
	{
		return 1;
	}
	connected = unlocked = 0;
	return 0;
}

/** Wait up to timeout ms for a card, looking every 100 ms; its UID and a 0 byte go into buffer */
JNIEXPORT jint JNICALL Java_braverex_BraverexRFIDWrapper_chkCard(JNIEnv *env, jobject self,
	jbyteArray buffer, jint timeout)
{
	jbyte dump[CARD_SIZE];
	int waited;

	for (waited = 0; opened > 0; waited += 100)
	{
		if (loadCard(dump) == 0)
		{
			dump[4] = 0;
			(*env)->SetByteArrayRegion(env, buffer, 0, 5, dump);
			return 0;
		}
		if (waited >= timeout)
		{
			break;
		}
		usleep(100000);
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_braverex_BraverexRFIDWrapper_authenticate(JNIEnv *env, jobject self,
	jbyteArray keya)
{
	jbyte key[KEY_SIZE];

	(*env)->GetByteArrayRegion(env, keya, 0, KEY_SIZE, key);
	unlocked = connected && memcmp(key, card + 3 * BLOCK_SIZE, KEY_SIZE) == 0;
	return !unlocked;
}

JNIEXPORT jint JNICALL Java_braverex_BraverexRFIDWrapper_readBlock(JNIEnv *env, jobject self,
	jint blockNumber, jbyteArray blockData)
{
	if (!blockOpen(blockNumber))
	{
		return 1;
	}
	(*env)->SetByteArrayRegion(env, blockData, 0, BLOCK_SIZE, card + blockNumber * BLOCK_SIZE);
	return 0;
}

/** The block goes into the card, and the whole dump back to card.mfd */
JNIEXPORT jint JNICALL Java_braverex_BraverexRFIDWrapper_writeBlock(JNIEnv *env, jobject self,
	jint blockNumber, jbyteArray blockData)
{
	FILE *file;
	size_t written;

	if (!blockOpen(blockNumber))
	{
		return 1;
	}
	(*env)->GetByteArrayRegion(env, blockData, 0, BLOCK_SIZE, card + blockNumber * BLOCK_SIZE);
	file = fopen(CARD_FILE, "wb");
	if (file == NULL)
	{
		return 1;
	}
	written = fwrite(card, 1, CARD_SIZE, file);
	return (fclose(file) != 0) | (written != CARD_SIZE);
}
