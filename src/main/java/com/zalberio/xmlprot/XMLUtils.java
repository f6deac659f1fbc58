package com.zalberio.xmlprot;

import org.jdom.input.SAXBuilder;

/**
 * XML helpers shared by the readers of the definition files.
 */
public final class XMLUtils
{
    private XMLUtils()
    {
    }

    /**
     * Creates a JDOM SAXBuilder, validating against the document's DTD when validate is true.
     */
    public static SAXBuilder createSAXBuilder(boolean validate)
    {
        return new SAXBuilder(validate);
    }
}
