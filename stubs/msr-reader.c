/*
 * Stand-in for the magnetic-stripe card reader: not the device, a plain program that plays it on
 * a pseudo-terminal so that the service can run without one.
 *
 *   msr-reader PATH [FIRMWARE]
 *
 * Links PATH to the terminal side and serves until standard input ends. Command frames from the
 * host (STX ... ETX LRC) are answered: the firmware query with ACK, STX, FIRMWARE (default V1.68),
 * ETX and LRC; any other frame with ACK, or NAK when its LRC is wrong. Each line on standard input
 * is one swipe, tracks 1, 2 and 3 separated by '|', sent in the reader's buffer layout; the lines
 * "unplug" and "plug" take the terminal away and bring a new one.
 */
#define _XOPEN_SOURCE 600
#define _DEFAULT_SOURCE
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define STX 0x02
#define ETX 0x03
#define ACK 0x06
#define NAK 0x15

static const char *path;
static const char *firmware = "V1.68";
static int master = -1, slave = -1;

static void plug(void)
{
	struct termios t;
	const char *name;
	master = posix_openpt(O_RDWR | O_NOCTTY);
	if (master < 0 || grantpt(master) < 0 || unlockpt(master) < 0 || (name = ptsname(master)) == NULL) {
		perror("msr-reader: pseudo-terminal");
		exit(1);
	}
	/* kept open so that the host's open and close don't hang up this side */
	slave = open(name, O_RDWR | O_NOCTTY);
	tcgetattr(slave, &t);
	cfmakeraw(&t);
	tcsetattr(slave, TCSANOW, &t);
	unlink(path);
	if (symlink(name, path) < 0) {
		perror("msr-reader: link");
		exit(1);
	}
	printf("msr-reader ready: %s -> %s, firmware %s\n", path, name, firmware);
}

static void unplug(void)
{
	close(slave);
	close(master);
	master = slave = -1;
	unlink(path);
	printf("msr-reader unplugged: %s\n", path);
}

static void send_print(const char *what, const unsigned char *b, int n)
{
	int i;
	write(master, b, n);
	printf("%s", what);
	for (i = 0; i < n; i++)
		printf(" %02X", b[i]);
	printf("\n");
}

static void frame(const unsigned char *f, int n)
{
	unsigned char reply[300], lrc = 0;
	int i, r = 0;
	printf("frame");
	for (i = 0; i < n; i++)
		printf(" %02X", f[i]);
	printf(": ");
	for (i = 0; i < n - 1; i++)
		lrc ^= f[i];
	if (lrc != f[n - 1])
		reply[r++] = NAK;
	else if (n == 5 && f[1] == 'R' && f[2] == 0x22) {
		reply[r++] = ACK;
		reply[r++] = STX;
		for (i = 0; firmware[i] != 0 && r < (int)sizeof reply - 2; i++)
			reply[r++] = firmware[i];
		reply[r++] = ETX;
		for (lrc = 0, i = 1; i < r; i++)
			lrc ^= reply[i];
		reply[r++] = lrc;
	} else
		reply[r++] = ACK;
	send_print("answer", reply, r);
}

/* One swipe: a two-byte head, then for each track its number, error byte, length, text and
 * its XOR, LRC and separator. */
static void swipe(char *line)
{
	static const char start[3] = { '%', ';', ';' };
	unsigned char buf[1024], head = 0;
	char *track[3] = { line, NULL, NULL };
	int i, j, r = 2;
	for (i = 1; i < 3 && track[i - 1] != NULL; i++)
		if ((track[i] = strchr(track[i - 1], '|')) != NULL)
			*track[i]++ = 0;
	for (i = 0; i < 3; i++) {
		int n = track[i] == NULL ? 0 : strlen(track[i]), len = n + 1, at = r;
		unsigned char x = 0;
		if (n == 0)
			continue;
		if (n > 254)
			n = 254, len = 255;
		head |= (1 << i) | (8 << i);
		buf[r++] = '1' + i;
		buf[r++] = (track[i][0] != start[i]) | (track[i][n - 1] != '?') << 1;
		buf[r++] = 0x30 + (len >> 4);
		buf[r++] = 0x30 + (len & 0x0f);
		for (j = 0; j < n; j++)
			x ^= buf[r++] = track[i][j];
		buf[r++] = x;
		for (x = 0, j = at; j < r; j++)
			x ^= buf[j];
		buf[r++] = x;
		buf[r++] = 0x0d;
	}
	if (head == 0)
		return;
	buf[0] = head;
	buf[1] = 0;
	send_print("swipe", buf, r);
}

int main(int argc, char **argv)
{
	unsigned char in[512], f[300];
	char line[1024];
	int fn = 0, ln = 0, i, n;
	if (argc < 2) {
		fprintf(stderr, "usage: msr-reader PATH [FIRMWARE]\n");
		return 2;
	}
	path = argv[1];
	if (argc > 2)
		firmware = argv[2];
	setvbuf(stdout, NULL, _IOLBF, 0);
	plug();
	for (;;) {
		struct pollfd p[2] = { { 0, POLLIN, 0 }, { master, POLLIN, 0 } };
		poll(p, master < 0 ? 1 : 2, -1);
		if (master >= 0 && (p[1].revents & POLLIN) && (n = read(master, in, sizeof in)) > 0)
			for (i = 0; i < n; i++) {
				/* bytes outside a frame are dropped; a frame ends one byte after ETX */
				if (fn == 0 && in[i] != STX)
					continue;
				f[fn++] = in[i];
				if (fn >= 3 && f[fn - 2] == ETX) {
					frame(f, fn);
					fn = 0;
				} else if (fn == (int)sizeof f)
					fn = 0;
			}
		if (!p[0].revents)
			continue;
		if ((n = read(0, in, sizeof in)) <= 0)
			break;
		for (i = 0; i < n; i++) {
			if (in[i] != '\n') {
				if (ln < (int)sizeof line - 1)
					line[ln++] = in[i];
				continue;
			}
			line[ln] = 0;
			ln = 0;
			if (strcmp(line, "unplug") == 0) {
				if (master >= 0)
					unplug();
			} else if (strcmp(line, "plug") == 0) {
				if (master < 0)
					plug();
			} else if (master >= 0)
				swipe(line);
		}
	}
	unlink(path);
	return 0;
}
