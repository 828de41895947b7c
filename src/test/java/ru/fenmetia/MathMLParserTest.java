/*
 * Checks MathMLParser.MathMLToString on short fragments, which linear wraps in a math element. The
 * expected strings set the rules: scripts longer than one character are bracketed, and fractions
 * bracket multi-token parts. mroot becomes a power of 1/n, msqrt becomes " root of", and
 * whitespace and mstyle are dropped. Input that does not parse gives an empty string.
 */
package ru.fenmetia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathMLParserTest {

    private static String linear(String body) {
        return MathMLParser.MathMLToString("<math>" + body + "</math>");
    }

    @Test
    public void layoutTagsBecomeLinearText() {
        assertEquals("x^(n+1)", linear("<msup><mi>x</mi><mrow><mi>n</mi><mo>+</mo><mn>1</mn></mrow></msup>"));
        assertEquals("(a+b)/c", linear("<mfrac><mrow><mi>a</mi><mo>+</mo><mi>b</mi></mrow><mi>c</mi></mfrac>"));
        // Subscript 1 stays bare while 12 is bracketed, so the rule goes by the length of the
        // text, not by how many tokens there are.
        assertEquals("a_1+a_(12)", linear("<msub><mi>a</mi><mn>1</mn></msub><mo>+</mo><msub><mi>a</mi><mn>12</mn></msub>"));
        assertEquals("(x)^(1/3)", linear("<mroot><mi>x</mi><mn>3</mn></mroot>"));
        // The leading space is part of the expected output.
        assertEquals(" root of(2)", linear("<msqrt><mn>2</mn></msqrt>"));
        // The under part becomes a subscript of S inside brackets, and the over part becomes a
        // power of that whole group.
        assertEquals("(S_(i=1))^n x", linear("<munderover><mi>S</mi><mrow><mi>i</mi><mo>=</mo><mn>1</mn></mrow>"
                + "<mi>n</mi></munderover><mi>x</mi>"));
    }

    @Test
    public void layoutTagsInsideAnMrowAreBracketedAsAtTheTop() {
        assertEquals("y=x^(n+1)", linear("<mrow><mi>y</mi><mo>=</mo><msup><mi>x</mi>"
                + "<mrow><mi>n</mi><mo>+</mo><mn>1</mn></mrow></msup></mrow>"));
        assertEquals("(a+b)/c", linear("<mrow><mfrac><mrow><mi>a</mi><mo>+</mo><mi>b</mi></mrow>"
                + "<mi>c</mi></mfrac></mrow>"));
    }

    @Test
    public void whitespaceMstyleAndSetMinusAreCleanedUp() {
        assertEquals("x^2", MathMLParser.MathMLToString("<math>\n\t<mstyle displaystyle=\"true\">\r\n"
                + "<msup><mi>x</mi><mn>2</mn></msup></mstyle></math>"));
        // U+2216, the set minus sign, becomes a backslash, written "\\" in Java source.
        assertEquals("A\\B", linear("<mi>A</mi><mo>\u2216</mo><mi>B</mi>"));
    }

    @Test
    public void unparsableInputGivesEmptyText() {
        // The unclosed mi element makes the XML malformed.
        assertEquals("", MathMLParser.MathMLToString("<math><mi>x</math>"));
        // Without a math root the result is empty, even though the XML is well formed.
        assertEquals("", MathMLParser.MathMLToString("<mrow><mi>x</mi></mrow>"));
    }
}
