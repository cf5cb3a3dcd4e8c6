/**
 * 16.16 fixed point arithmetic.
 */
final class FixedMath
{
   static int divide(int a, int b)
   {
      return (int) (((long) a << 16) / b);
   }
}
