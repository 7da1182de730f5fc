package kr.co.lorrelin.ppp.chart;

/**
 * 차트에 대한 인터페이스
 */
public interface IChart
{
}
