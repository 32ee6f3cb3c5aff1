package com.example.news;

public final class R
{
    private R( ) { }
}
