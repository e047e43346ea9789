// Stand-in for the crash reporter under its second obfuscated name; the same calls as c.b.a.a_2.
package c.b.a;

public class a extends a_2 {
}
