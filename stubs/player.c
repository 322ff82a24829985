/*
 * Stand-in for a Blu-ray player's front end, on libbluray: plays a disc folder with the
 * player settings given and prints each event on its own line, repeats folded, and the
 * xlets' output. It stops after a short time with no new event.
 *
 * Usage: player [-r region] [-p parental] [-P profile] [-l pg_lang] [-m menu_lang] DISC
 * Defaults: region 2 (B), parental 255, profile 0x30200 (2.0), languages "eng".
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <limits.h>

#include <libbluray/bluray.h>
#include <libbluray/log_control.h>

#define QUIET_MS 2500

static const char *names[] = {
	"NONE", "ERROR", "READ_ERROR", "ENCRYPTED", "ANGLE", "TITLE", "PLAYLIST", "PLAYITEM",
	"CHAPTER", "PLAYMARK", "END_OF_TITLE", "AUDIO_STREAM", "IG_STREAM", "PG_TEXTST_STREAM",
	"PIP_PG_TEXTST_STREAM", "SECONDARY_AUDIO_STREAM", "SECONDARY_VIDEO_STREAM", "PG_TEXTST",
	"PIP_PG_TEXTST", "SECONDARY_AUDIO", "SECONDARY_VIDEO", "SECONDARY_VIDEO_SIZE",
	"PLAYLIST_STOP", "DISCONTINUITY", "SEEK", "STILL", "STILL_TIME", "SOUND_EFFECT", "IDLE",
	"POPUP", "MENU", "STEREOSCOPIC_STATUS", "KEY_INTEREST_TABLE", "UO_MASK_CHANGED"
};

static long long last_new;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/*
 * The BD-J log carries the xlets' System.out and System.err as "File.java:Class.method:N: text":
 * the text is shown for classes outside the BD-J stack's own. Of other messages, only the first
 * line of errors and exceptions is shown.
 */
static void log_line(const char *msg)
{
	const char *cls = strstr(msg, ".java:"), *text = NULL;
	if (cls && cls < msg + strcspn(msg, "\n") && (text = strstr(cls + 6, ": ")) != NULL
			&& strncmp(cls + 6, "org.videolan.", 13) && strncmp(cls + 6, "javax.media.", 12))
		text += 2;
	else if (strstr(msg, "ERROR") || strstr(msg, "Exception"))
		text = msg;
	else
		return;
	printf("%.*s\n", (int)strcspn(text, "\n"), text);
	fflush(stdout);
	last_new = now_ms();
}

int main(int argc, char **argv)
{
	unsigned region = 2, parental = 255, profile = 0x30200;
	const char *lang = "eng", *menu = "eng";
	char disc[PATH_MAX];
	unsigned char buf[6144 * 4];
	BD_EVENT ev, last = { 0, 0 };
	BLURAY *bd;
	int c;

	while ((c = getopt(argc, argv, "r:p:P:l:m:")) != -1) {
		switch (c) {
		case 'r': region = strtoul(optarg, NULL, 0); break;
		case 'p': parental = strtoul(optarg, NULL, 0); break;
		case 'P': profile = strtoul(optarg, NULL, 0); break;
		case 'l': lang = optarg; break;
		case 'm': menu = optarg; break;
		default: return 2;
		}
	}
	if (optind >= argc || !realpath(argv[optind], disc)) {
		fprintf(stderr, "usage: player [-r region] [-p parental] [-P profile] [-l lang] [-m lang] DISC\n");
		return 2;
	}

	/* The JVM's own warnings go to stderr, so stdout holds only events and xlet output. */
	setenv("JAVA_TOOL_OPTIONS", "-Xlog:disable -Xlog:all=warning:stderr", 0);
	bd_set_debug_handler(log_line);
	bd_set_debug_mask(DBG_CRIT | DBG_BDJ);
	bd = bd_open(disc, NULL);
	if (!bd) {
		fprintf(stderr, "cannot open %s\n", disc);
		return 1;
	}
	bd_set_player_setting(bd, BLURAY_PLAYER_SETTING_REGION_CODE, region);
	bd_set_player_setting(bd, BLURAY_PLAYER_SETTING_PARENTAL, parental);
	bd_set_player_setting(bd, BLURAY_PLAYER_SETTING_PLAYER_PROFILE, profile);
	bd_set_player_setting_str(bd, BLURAY_PLAYER_SETTING_PG_LANG, lang);
	bd_set_player_setting_str(bd, BLURAY_PLAYER_SETTING_MENU_LANG, menu);
	bd_get_event(bd, NULL);
	if (!bd_play(bd)) {
		fprintf(stderr, "cannot play %s\n", disc);
		return 1;
	}

	last_new = now_ms();
	while (now_ms() - last_new < QUIET_MS) {
		if (bd_read_ext(bd, buf, sizeof(buf), &ev) <= 0)
			usleep(10000);
		for (; ev.event != BD_EVENT_NONE; bd_get_event(bd, &ev)) {
			if (ev.event == last.event && ev.param == last.param)
				continue;
			if (ev.event < sizeof(names) / sizeof(names[0]))
				printf("%s %u\n", names[ev.event], ev.param);
			else
				printf("EVENT%u %u\n", ev.event, ev.param);
			fflush(stdout);
			last = ev;
			last_new = now_ms();
		}
	}
	bd_close(bd);
	return 0;
}
