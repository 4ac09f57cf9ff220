// Stand-in for emoji2's FontProviderHelper: the loader only checks that one is set; the font calls go to androidx.core.
package emoji;

public class FontConfigHolder {
}
