/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.emc.gs.tools.esxi.grab.accessor.cim;

public class GenericCIMAccessor
{
    
}
