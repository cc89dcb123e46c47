// Stand-in for an in-app billing library's purchase details (obfuscated name).
package b.c.a.a.a;

public class i {
}
