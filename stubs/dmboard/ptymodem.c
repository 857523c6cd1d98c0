/*
 * Stand-in helper for the DM board stand-in: an LD_PRELOAD library for the programs (jssc).
 * A pseudo-terminal has no modem lines, so the kernel refuses TIOCMGET and TIOCMSET on it and
 * jssc's setParams fails. On a pseudo-terminal (slave side) this lets those two ioctls succeed:
 * TIOCMSET keeps the lines given, TIOCMGET gives back the lines last set on that descriptor.
 * Every other call goes to the real ioctl.
 * Build: gcc -shared -fPIC -o libptymodem.so ptymodem.c -ldl
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>

#define MAX_FD 1024

static int modemLines[MAX_FD];

static int isPtySlave(int fd)
{
	struct stat st;
	// Unix98 pseudo-terminal slaves (/dev/pts/N) have the major numbers 136 to 143
	return fstat(fd, &st) == 0 && S_ISCHR(st.st_mode) && major(st.st_rdev) >= 136 && major(st.st_rdev) <= 143;
}

int ioctl(int fd, unsigned long request, ...)
{
	static int (*realIoctl)(int, unsigned long, void *) = 0;
	va_list args;
	void *arg;

	va_start(args, request);
	arg = va_arg(args, void *);
	va_end(args);
	if (!realIoctl)
		realIoctl = (int (*)(int, unsigned long, void *)) dlsym(RTLD_NEXT, "ioctl");

	if ((request == TIOCMGET || request == TIOCMSET) && fd >= 0 && fd < MAX_FD && isPtySlave(fd)) {
		if (request == TIOCMGET)
			*(int *) arg = modemLines[fd];
		else
			modemLines[fd] = *(int *) arg;
		return 0;
	}
	return realIoctl(fd, request, arg);
}
