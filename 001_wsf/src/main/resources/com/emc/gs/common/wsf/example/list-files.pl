#!/usr/bin/perl
# Example script: lists every file under the folder given (default .) with its size, then the totals.
use strict;
use warnings;
use File::Find;

my ($files, $bytes) = (0, 0);
find(sub {
    return unless -f $_;
    my $size = -s _;
    $files++;
    $bytes += $size;
    print "$File::Find::name $size bytes\n";
}, $ARGV[0] // '.');
print "$files files, $bytes bytes\n";
