// Stand-in for a notice-banner library's style object (obfuscated name); the banner keeps its
// own defaults, so it holds nothing.
package b.d.a.a.a;

public class a_2 {
}
