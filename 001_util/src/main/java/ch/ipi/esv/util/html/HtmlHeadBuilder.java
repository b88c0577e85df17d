package ch.ipi.esv.util.html;

import javax.annotation.Nullable;

/**
 * Adds head elements (doctype, meta, title) to the buffer inherited from HtmlBuilder. Nothing here
 * writes the head element itself, so the caller adds begin("head") and end("head").
 */
public class HtmlHeadBuilder extends HtmlBuilder {

   public static final String DOCTYPE_HTML_4_01_TRANSITIONAL = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\" >";

   private static final String HTTP_EQUIV_CONTENT_TYPE = "http-equiv=\"Content-Type\"";
   private static final String CHARSET_UTF_8 = "content=\"text/html; charset=UTF-8\"";
   private static final String CHARSET_UTF_16 = "content=\"text/html; charset=UTF-16\"";

   /**
    * Create empty instance.
    */
   public HtmlHeadBuilder() {
      super();
   }

   /**
    * Add string as docType.
    * 
    * @param docType
    */
   public void docType(final String docType) {
      // Appended verbatim. Call it before anything else so that the doctype comes first.
      buf.append(docType);
   }

   /**
    * Adds docType to the header.
    */
   public void docTypeHtml4Transitional() {
      docType(DOCTYPE_HTML_4_01_TRANSITIONAL);
   }

   /**
    * Add meta tag for charset UTF-8.
    */
   public void metaCharsetUTF8() {
      // Produces <meta http-equiv="Content-Type" content="text/html; charset=UTF-8" />. This only
      // declares the charset; it does not affect how the result string is later encoded.
      String[] attrs = {HTTP_EQUIV_CONTENT_TYPE, CHARSET_UTF_8};
      metaAttrs(attrs);
   }

   /**
    * Add meta tag for charset UTF-16.
    */
   public void metaCharsetUTF16() {
      String[] attrs = {HTTP_EQUIV_CONTENT_TYPE, CHARSET_UTF_16};
      metaAttrs(attrs);
   }

   /**
    * Create and add meta element with name Description and given text as content of 'content' attribute. Optionally add 'lang' attribute.
    *
    * @param desc text for 'content' attribute
    * @param lang optional attribute 'lang'
    */
   public void metaDesc(final String desc, final String lang) {
      meta("Description", desc, lang);
   }
   
   /**
    * Create and add meta element with name Keywords and given text as content of 'content' attribute. Optionally add 'lang' attribute.
    *
    * @param keywords text for 'content' attribute
    * @param lang optional attribute 'lang'
    */
   public void metaKeywords(final String keywords, final String lang) {
      meta("Keywords", keywords, lang);
   }
   
   /**
    * Create and add meta element with name robots and value all.
    */
   public void metaRobotsAll() {
      meta("ROBOTS", "all");
   }

   /**
    * Create and add meta element with name robots and given value.
    * 
    * @param robots value
    */
   public void metaRobots(final String robots) {
      meta("ROBOTS", robots);
   }

   /**
    * Create and add meta element.
    * 
    * @see {@link #meta(String, String, String)}.
    *
    * @param name value of the 'name' attribute
    * @param content value of the 'content' attribute
    */
   public void meta(String name, String content) {
      meta(name, content, null);
   }

   /**
    * Create and add meta element with given name and text as content. Optionally add 'lang' attribute.
    *
    * @param name value of the 'name' attribute
    * @param content value of the 'content' attribute
    * @param lang optional attribute 'lang'
    */
   public void meta(final String name, final String content, @Nullable final String lang) {
      // Values are wrapped in double quotes as given. meta("ROBOTS", "all") gives <meta
      // name="ROBOTS" content="all" />.
      String nameAttr = "name=\"" + name + "\"";
      String contentAttr = "content=\"" + content + "\"";

      String[] attrs;
      // Without this check a null lang would be written as lang="null".
      if (lang == null) {
         attrs = new String[] {nameAttr, contentAttr};
      } else {
         String langAttr = "lang=\"" + lang + "\"";
         attrs = new String[] {nameAttr, contentAttr, langAttr};
      }

      metaAttrs(attrs);
   }

   /**
    * Create and add meta element with given attributes.
    *
    * @param attrs attribute name/value pairs used in meta element
    */
   public void metaAttrs(final String ... attrs) {
      empty("meta", attrs);
   }

   /**
    * Create and add title element with given text as content.
    *
    * @param value value of title element
    */
   public void title(final String value) {
      add("title", value);
   }
}
