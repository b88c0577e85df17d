package ch.ipi.esv.util.html;

/**
 * Collects HTML markup in one buffer. Every method appends at the end, so calls must be made in
 * document order. Attributes are passed as complete strings such as class="x".
 */
public class HtmlBuilder {

   /**
    * see {@linkplain #toString() toString}.
    */
   protected StringBuilder buf = new StringBuilder();

   /**
    * Create empty instance.
    */
   public HtmlBuilder() {
   }


   /**
    * Create and add &lt;h1&gt; element with given text as content.
    *
    * @param header content
    */
   public void h1(final String header) {
      add("h1", header);
   }

   /**
    * Create and add &lt;h2&gt; element with given text as content.
    *
    * @param header content
    */
   public void h2(final String header) {
      add("h2", header);
   }

   /**
    * Create and add &lt;h3&gt; element with given text as content.
    *
    * @param header content
    */
   public void h3(final String header) {
      add("h3", header);
   }

   /**
    * Create and add &lt;p&gt; element with given text as content.
    *
    * @param text text as content
    */
   public void p(final String text) {
      add("p", text);
   }

   /**
    * Create and add &lt;p&gt; element with given attribues and text as content.
    *
    * @param text text as content
    * @param attrs attributes of the &lt;p&gt; element
    */
   public void pAttrs(final String text, final String ... attrs) {
      addAttrs("p", text, attrs);
   }

   /**
    * Create and add &lt;th&gt; elements with given text values as content.
    *
    * @param headers one or more headers of the table
    */
   public void th(final String ... headers) {
      add("th", headers);
   }

   /**
    * Create and add &lt;td&gt; elements with given text values as content.
    *
    * @param text one or more text values, which are used for &lt;td&gt; elements
    */
   public void td(final String ... text) {
      add("td", text);
   }

   /**
    * Create and add &lt;td&gt; element with given text as content.
    *
    * @param text text as content
    * @param attrs attributes of the &lt;td&gt; element
    */
   public void tdAttrs(final String text, final String ... attrs) {
      addAttrs("td", text, attrs);
   }

   /**
    * Create and add a single &lt;tr&gt; element with given text values as content. The text values are used for &lt;td&gt; elements.
    *
    * @param tdValues one or more text values, which are used for &lt;td&gt; elements
    */
   public void tr(final String ... tdValues) {
      // All values go into one row: tr("a", "b") gives <tr><td>a</td><td>b</td></tr>.
      begin("tr");
      td(tdValues);
      end("tr");
   }

   /**
    * Create and add a single &lt;pre&gt; element with given content. To be used e.g. for exception stack traces.
    *
    * @param lines text values, which are used for &lt;pre&gt; elements
    */
   public void pre(final String ... lines) {
      begin("pre");
      // Every line is followed by <br />, the last one too: pre("x", "y") gives <pre>x<br />y<br
      // /></pre>.
      br(lines);
      end("pre");
   }

   /**
    * Create and add a single &lt;pre&gt; element with given content. To be used e.g. for exception stack traces.
    * The object's {@link Object#toString() toString} method is called to get the text for displaying it.
    *
    * @param objects objects, which are displayed
    */
   public void pre(final Object ... objects) {
      // Calls whose arguments are all Strings select the String overload. This one runs for any
      // other argument types.
      begin("pre");
      for (Object object : objects) {
         // A null element throws NullPointerException here.
         br(object.toString());
      }
      end("pre");
   }

   /**
    * Create and add &lt;br /&gt; element.
    */
   public void br() {
      empty("br");
   }

   /**
    * Create and add &lt;br /&gt; elements and separate with given texts.
    *
    * @param lines text values, which are used for &lt;br /&gt; elements
    */
   public void br(final String ... lines) {
      for (String line : lines) {
         buf.append(line);
         br();
      }
   }

   /**
    * Create and add element with given text as content.
    *
    * @param elemName name of the element
    * @param values text as content
    */
   public void add(final String elemName, final String ... values) {
      // Adds one element per value, and nothing when no values are given. add("th", "a", "b")
      // gives <th>a</th><th>b</th>.
      for (String value : values) {
         begin(elemName);
         buf.append(value);
         end(elemName);
      }
   }

   /**
    * Create and add element with given text as content, where all attributes are set with given values.
    *
    * @param elemName name of the element
    * @param value text as content
    * @param attrs list of attribute pairs
    */
   public void addAttrs(final String elemName, final String value, final String ... attrs) {
      begin(elemName, attrs);
      buf.append(value);
      end(elemName);
   }

   /**
    * Create and add an empty element with given attributes.
    *
    * @param elemName name of the element
    * @param attrs list of attribute pairs
    */
   public void empty(final String elemName, final String ...attrs) {
      buf.append("<");
      buf.append(elemName);
      // Each attribute is preceded by a single space: <meta a="1" b="2" />.
      for (String attr : attrs) {
         buf.append(" ");
         buf.append(attr);
      }
      buf.append(" />");
   }

   /**
    * Create and add an empty element.
    *
    * @param elemName name of the element
    */
   public void empty(final String elemName) {
      // A call with only a name selects this overload rather than the varargs one. The output is
      // the same, e.g. <br />.
      buf.append("<");
      buf.append(elemName);
      buf.append(" />");
   }

   /**
    * Create and add start tag of an element and set the given attributes.
    *
    * @param elemName name of the element
    * @param attrs list of attribute pairs
    */
   public void begin(final String elemName, final String ...attrs) {
      buf.append("<");
      buf.append(elemName);
      for (String attr : attrs) {
         buf.append(" ");
         buf.append(attr);
      }
      // With attributes the start tag closes as " >", e.g. <p class="x" >. A call with only a name
      // selects begin(String) and gives <p>.
      buf.append(" >");
   }

   /**
    * Create and add start tag element.
    *
    * @param elemName name of the element
    */
   public void begin(final String elemName) {
      buf.append("<");
      buf.append(elemName);
      buf.append(">");
   }

   /**
    * Create and add end tag of an element.
    *
    * @param elemName name of the element
    */
   public void end(final String elemName) {
      buf.append("</");
      buf.append(elemName);
      buf.append(">");
   }

   /**
    * {@inheritDoc}
    *
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return buf.toString();
   }

}
