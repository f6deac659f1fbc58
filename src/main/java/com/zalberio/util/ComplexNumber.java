/*
 * Holds one complex value that set fills and mult and add overwrite, so callers reuse one object
 * instead of allocating results.
 */
package com.zalberio.util;

import java.io.Serializable;

/**
 * A mutable complex number; mult and add change this number in place.
 */
public class ComplexNumber implements Serializable
{
    private double real;
    private double imaginary;

    public ComplexNumber()
    {
    }

    public void set(double real, double imaginary)
    {
        this.real = real;
        this.imaginary = imaginary;
    }

    public void mult(ComplexNumber c)
    {
        // r keeps the new real part so the next line still reads the old one, which also makes
        // squaring by passing this work; (1+2i)(3+4i) gives r = 3-8 = -5, imaginary 4+6 = 10.
        double r = real * c.real - imaginary * c.imaginary;
        imaginary = real * c.imaginary + imaginary * c.real;
        real = r;
    }

    public void add(ComplexNumber c)
    {
        real += c.real;
        imaginary += c.imaginary;
    }

    public double getReal()
    {
        return real;
    }

    public double getImaginary()
    {
        return imaginary;
    }
}
