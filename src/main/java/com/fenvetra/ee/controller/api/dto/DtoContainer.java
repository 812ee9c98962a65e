/*
 * Wraps an array of ChildDto, with ProtoFile on the class and ProtoField(2) on the array; the
 * getter and setter share the same array reference.
 */
package com.fenvetra.ee.controller.api.dto;

@ProtoFile
public class DtoContainer
{
    @ProtoField( 2 )
    private ChildDto[] children;

    public void setChildren(ChildDto[] children)
    {
        this.children = children;
    }

    public ChildDto[] getChildren()
    {
        return children;
    }
}
