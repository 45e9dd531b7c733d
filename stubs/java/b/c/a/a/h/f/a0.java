package b.c.a.a.h.f;

/**
 * Stand-in for a Play Services vision analytics event.
 */
public class a0 {
}
