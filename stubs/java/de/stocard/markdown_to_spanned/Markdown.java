// Stand-in for the de.stocard markdown_to_spanned library (not served here), written from its
// callers. The parsing is handed to commonmark (org.commonmark).
package de.stocard.markdown_to_spanned;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;

/** Markdown to styled text: bold, italic, code (monospace), links; one line per block. */
public final class Markdown {

    private Markdown() {
    }

    /** The rendered text; null gives an empty text. */
    public static Spanned fromMarkdown(String markdown) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (markdown == null) {
            return out;
        }
        Parser.builder().build().parse(markdown).accept(new SpanVisitor(out));
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == '\n') {
            end--;
        }
        return out.delete(end, out.length());
    }

    private static final class SpanVisitor extends AbstractVisitor {

        private final SpannableStringBuilder out;

        SpanVisitor(SpannableStringBuilder out) {
            this.out = out;
        }

        @Override
        public void visit(Text text) {
            out.append(text.getLiteral());
        }

        @Override
        public void visit(SoftLineBreak softLineBreak) {
            out.append(' ');
        }

        @Override
        public void visit(HardLineBreak hardLineBreak) {
            out.append('\n');
        }

        @Override
        public void visit(StrongEmphasis strongEmphasis) {
            spanChildren(strongEmphasis, new StyleSpan(Typeface.BOLD));
        }

        @Override
        public void visit(Emphasis emphasis) {
            spanChildren(emphasis, new StyleSpan(Typeface.ITALIC));
        }

        @Override
        public void visit(Link link) {
            spanChildren(link, new URLSpan(link.getDestination()));
        }

        @Override
        public void visit(Code code) {
            spanText(code.getLiteral(), new TypefaceSpan("monospace"));
        }

        @Override
        public void visit(Paragraph paragraph) {
            visitChildren(paragraph);
            out.append('\n');
        }

        @Override
        public void visit(Heading heading) {
            spanChildren(heading, new StyleSpan(Typeface.BOLD));
            out.append('\n');
        }

        @Override
        public void visit(FencedCodeBlock codeBlock) {
            spanText(codeBlock.getLiteral(), new TypefaceSpan("monospace"));
        }

        @Override
        public void visit(IndentedCodeBlock codeBlock) {
            spanText(codeBlock.getLiteral(), new TypefaceSpan("monospace"));
        }

        private void spanChildren(Node node, Object span) {
            int start = out.length();
            visitChildren(node);
            out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        private void spanText(String text, Object span) {
            int start = out.length();
            out.append(text);
            out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
